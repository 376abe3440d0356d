package app.geometry;

import app.graph.Node2;

/**
 * The rectangle of a node.
 */
public class NodeBounds
{
  private NodeBounds()
  {
  }

  /** A copy of the node's rectangle. */
  public static Bounds getBounds(Environment env, Node2 n)
  {
    return env.nodeBounds(n);
  }
}
