package app.layout.router;

import app.graph.Edge;
import app.graph.EdgeAction;
import app.graph.Node2;

/**
 * Pairs an edge with its source and target ports and a path; only the two ports are final after
 * construction.
 */
class RouteEndpoints {
   
  private Edge source;
  
  private final Node2 sourcePort;
  
  private final Node2 targetPort;
  
  private EdgeAction path;

  
  RouteEndpoints(Edge source, Node2 srcPort, Node2 tgtPort, EdgeAction path) {
    this.source = source;
    this.sourcePort = srcPort;
    this.targetPort = tgtPort;
    this.path = path;
  }
 
  
  Edge getSource() {
    return source; 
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
