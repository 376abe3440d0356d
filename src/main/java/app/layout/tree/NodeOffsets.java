package app.layout.tree;

/**
 * The side of a node that its incoming edge meets: 1 top, 2 bottom, 4 left, 8 right, 0 none.
 */
public class NodeOffsets
{
  private final int type;

  NodeOffsets(int type)
  {
    this.type = type;
  }

  public int getType()
  {
    return type;
  }
}
