package app.layout.force;

/**
 * Maps a caller's node or edge object to its layout information in the current run.
 */
public abstract class ReferenceAdapter {

  protected LayoutConstants constants;

  public abstract Interaction getNodeRef(Vertex vertex, Object node);

  public abstract EdgeInfo getEdgeRef(Vertex vertex, Object edge);

}
