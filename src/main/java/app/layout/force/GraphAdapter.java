package app.layout.force;

import app.geometry.MappedGraph;
import app.graph.Edge;
import app.graph.Node2;

/**
 * Looks up nodes and edges in the graph of the current layout state.
 */
public class GraphAdapter extends ReferenceAdapter
{
  public GraphAdapter(LayoutConstants applier){
    constants = applier;
  }

  /**
   * Returns null when there is no current vertex. A scene that is not a MappedGraph throws
   * ClassCastException.
   */
  public MappedGraph getGraph(){
    Vertex lgr = constants.getVertex();
    try{
      if(lgr == null) return null;
    }catch(NullPointerException _ex){
      throw _ex;
    }
    Vertex gr = lgr;
    return (MappedGraph)gr.getScene();
  }


  /**
   * A null argument throws NullPointerException. Returns null when there is no graph, otherwise
   * the graph's lookup result.
   */
  public Node2 findNode(Object node){
    try{
      if(node == null) throw new NullPointerException("Node must not be null");
    }catch(NullPointerException _ex){
      throw _ex;
    }
    MappedGraph g = getGraph();
    try{
      if(g == null) return null;
    }catch(NullPointerException _ex){
      throw _ex;
    }
    return g.getNode(node);
  }


  public Edge findEdge(Object edge){
    try{
      if(edge == null) throw new NullPointerException("Edge must not be null");
    }catch(NullPointerException _ex){
      throw _ex;
    }
    MappedGraph g = getGraph();
    try{
      if(g == null) return null;
    }catch(NullPointerException _ex){
      throw _ex;
    }
    return g.getEdge(edge);
  }

  /**
   * Returns null for unknown nodes and for nodes without a graph. A NullPointerException during
   * the lookup also yields null.
   */
  public Interaction getNodeWrapper(Node2 node){
    Node2 n = findNode(node);
    try{
      if(n == null || n.getGraph() == null) return null;
    }catch(NullPointerException _ex){
      throw _ex;
    }
    Vertex ln = constants.getVertex();
    try{
      return ln.getInteraction(n);
    }catch(NullPointerException _ex){
      return null;
    }
  }


  public EdgeInfo getEdgeWrapper(Edge e){
    e = findEdge(e);
    try{
      if(e == null || e.getGraph() == null) return null;
    }catch(NullPointerException _ex){
      throw _ex;
    }
    Vertex g = constants.getVertex();
    try{
      return g.getEdgeInfo(e);
    }catch(NullPointerException _ex){
      return null;
    }
  }

  /**
   * An edge already in the current graph is used as is; anything else is looked up first.
   */
  public EdgeInfo getEdgeRef(Vertex graphLabel, Object edge){
    Edge e;
    if((edge instanceof Edge) && ((Edge)edge).getGraph() == getGraph()){
      e = (Edge)edge;
    }else{
      e = findEdge(edge);
    }
    return graphLabel.getEdgeInfo(e);
  }

  /**
   * Like getEdgeRef, but returns null when no node is found.
   */
  public Interaction getNodeRef(Vertex graphLabel, Object node){
    Node2 n;
    if((node instanceof Node2) && ((Node2)node).getGraph() == getGraph()){
      n = (Node2)node;
    }else{
      n = findNode(node);
    }
    try{
      if(n == null) return null;
    }catch(NullPointerException _ex){
      throw _ex;
    }
    return graphLabel.getNodeInfo(n);
  }


}
