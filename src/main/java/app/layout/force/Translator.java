package app.layout.force;

/**
 * A step of the organic layouter, run at setup, at start, after each iteration or at cleanup. Forces
 * can implement it too, to move all of the graph's nodes at once.
 */
public interface Translator
{

  /**
   * Runs the step on the given layout state.
   *
   * @param ctx     the context with all the layout information
   * @param vertex  the layout state of the graph
   */
  void translate(PathState ctx, Vertex vertex);

}
