package app.layout.force;

/**
 * Implemented by forces that can also move all of a label's nodes at once.
 */
public interface Translator
{

  /**
   * Moves the nodes of the given label.
   *
   * @param ctx     the context with all the layout information
   * @param thisLabel the label whose nodes are moved
   */
  void translate(PathState ctx, Vertex thisLabel);

}
