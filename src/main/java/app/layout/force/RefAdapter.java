/*
 * Resolves references by casting straight to Node2 or Edge, so passing any other object throws
 * ClassCastException.
 */
package app.layout.force;

import app.graph.Edge;
import app.graph.Node2;

public class RefAdapter extends ReferenceAdapter
{
  public Interaction getNodeRef(Vertex vertex, Object node){
    return vertex.getNodeInfo((Node2)node);
  }

  public EdgeInfo getEdgeRef(Vertex vertex, Object edge){
    return vertex.getEdgeInfo((Edge)edge);
  }
}
