package app.geometry;

/**
 * A layout algorithm that runs on a whole layout graph.
 */
public interface PortRouter
{
  /** Lays out the graph. */
  void doLayout(Environment env);

  /** Whether doLayout can handle the graph. */
  boolean canLayout(Environment env);
}
