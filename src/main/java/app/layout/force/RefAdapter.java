package app.layout.force;

import app.graph.Edge;
import app.graph.Node2;

/**
 * Casts arguments directly, so other types throw ClassCastException.
 */
public class RefAdapter extends ReferenceAdapter
{
  public Interaction getNodeRef(Vertex parent, Object node){
    return parent.getNodeInfo((Node2)node);
  }

  public EdgeInfo getEdgeRef(Vertex parent, Object edge){
    return parent.getEdgeInfo((Edge)edge);
  }
}
