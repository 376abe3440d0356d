/*
 * Resolves node and edge keys against the graph of the constants' current vertex. From there it
 * reaches that vertex's Interaction or EdgeInfo records. The vertex is read again on every call,
 * so lookups follow whichever vertex is current. With no vertex, the find methods return null.
 */
package app.layout.force;

import app.geometry.MappedGraph;
import app.graph.Edge;
import app.graph.Node2;

/**
 * Looks up nodes and edges in the graph of the current layout state.
 */
public class GraphAdapter extends ReferenceAdapter
{
  public GraphAdapter(LayoutConstants layouter){
    constants = layouter;
  }

  public MappedGraph getGraph(){
    Vertex vertex = constants.getVertex();
    // The scene is cast to MappedGraph, so a scene of any other type throws ClassCastException.
    if(vertex == null) return null;
    return (MappedGraph)vertex.getScene();
  }


  public Node2 findNode(Object node){
    // A null key fails at once, whereas a missing vertex only yields null.
    if(node == null) throw new NullPointerException("Node must not be null");
    MappedGraph g = getGraph();
    if(g == null) return null;
    return g.getNode(node);
  }


  public Edge findEdge(Object edge){
    if(edge == null) throw new NullPointerException("Edge must not be null");
    MappedGraph g = getGraph();
    if(g == null) return null;
    return g.getEdge(edge);
  }

  public Interaction getNodeWrapper(Node2 node){
    Node2 n = findNode(node);
    if(n == null || n.getGraph() == null) return null;
    Vertex vertex = constants.getVertex();
    // Besides a node that is in no graph, a NullPointerException while reading the record is also
    // turned into null.
    try{
      return vertex.getInteraction(n);
    }catch(NullPointerException ex){
      return null;
    }
  }


  public EdgeInfo getEdgeWrapper(Edge e){
    e = findEdge(e);
    if(e == null || e.getGraph() == null) return null;
    Vertex vertex = constants.getVertex();
    try{
      return vertex.getEdgeInfo(e);
    }catch(NullPointerException ex){
      return null;
    }
  }

  public EdgeInfo getEdgeRef(Vertex vertex, Object edge){
    Edge e;
    // An edge that already belongs to the current graph is used as is; any other key goes through
    // the graph's mapping.
    if((edge instanceof Edge) && ((Edge)edge).getGraph() == getGraph()){
      e = (Edge)edge;
    }else{
      e = findEdge(edge);
    }
    return vertex.getEdgeInfo(e);
  }

  public Interaction getNodeRef(Vertex vertex, Object node){
    Node2 n;
    if((node instanceof Node2) && ((Node2)node).getGraph() == getGraph()){
      n = (Node2)node;
    }else{
      n = findNode(node);
    }
    // A key that maps to no node gives null instead of a lookup on the vertex.
    if(n == null) return null;
    return vertex.getNodeInfo(n);
  }


}
