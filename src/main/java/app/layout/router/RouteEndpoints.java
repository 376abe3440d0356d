/*
 * Groups an edge with its source and target port nodes and an EdgeAction; the fields are set only
 * by the constructor and read through package-private getters.
 */
package app.layout.router;

import app.graph.Edge;
import app.graph.EdgeAction;
import app.graph.Node2;

class RouteEndpoints {
   
  private Edge edge;
  
  private final Node2 sourcePort;
  
  private final Node2 targetPort;
  
  private EdgeAction path;

  
  RouteEndpoints(Edge edge, Node2 sourcePort, Node2 targetPort, EdgeAction path) {
    this.edge = edge;
    this.sourcePort = sourcePort;
    this.targetPort = targetPort;
    this.path = path;
  }
 
  
  Edge getEdge() {
    return edge; 
  }
  
  Node2 getSourcePort() {
    return sourcePort;
  }
  
  Node2 getTargetPort() {
    return targetPort;
  }
  
  EdgeAction getPath() {
    return path;
  }
  
}
