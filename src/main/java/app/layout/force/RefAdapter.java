package app.layout.force;

import app.graph.Edge;
import app.graph.Node2;

/**
 * Casts arguments directly, so other types throw ClassCastException.
 */
public class RefAdapter extends ReferenceAdapter
{
  public NodeLabel.NodeInfo getNodeRef(NodeLabel parent, Object node){
    return parent.getNodeInfo((Node2)node);
  }

  public NodeLabel.LabelModel getEdgeRef(NodeLabel parent, Object edge){
    return parent.getLabelModel((Edge)edge);
  }
}
