package app.layout.tree;

import app.graph.Edge;

/**
 * What a subtree shape carries besides its boxes: the port model of its root's incoming edge and
 * the connector of that edge, measured in the parent's frame.
 */
public class SubtreeShape
{
  final LabelModel model = new LabelModel();

  NodeLabel inLabel;

  /**
   * The route of the edge into a child shape: from the parent's bottom at the edge's offset down to
   * the child. A child placed to the left is entered at its right side and one placed to the right
   * at its left side; any other child is entered at its top.
   */
  public static class NodeLabel
  {
    final Edge edge;
    private final Subtree child;
    private final double busX;
    private byte side;
    private double inset;
    /** The route as x, depth pairs in the parent's frame; set by update. */
    double[] points;

    NodeLabel(Edge edge, Subtree child, double busX)
    {
      this.edge = edge;
      this.child = child;
      this.busX = busX;
    }

    /** The child lies left of the edge; its port sits x inside its right border. */
    public void placeLeft(double x)
    {
      side = 1;
      inset = x;
    }

    /** The child lies right of the edge; its port sits x inside its left border. */
    public void placeRight(double x)
    {
      side = 3;
      inset = x;
    }

    /**
     * Computes the route for the child's current position.
     */
    public void update()
    {
      double w = child.getWidth();
      double h = child.getRootHeight();
      double cx = child.getX();
      double top = child.getDepth() - h;
      if(side == 0)
      {
        double ex = cx + child.getAnchor();
        points = ex == busX ? new double[]{busX, 0, ex, top} : new double[]{busX, 0, busX, top / 2, ex, top / 2, ex, top};
        return;
      }
      double ey = top + h / 2 + child.model.position(1, h, 0);
      double ex = side == 1 ? cx + w / 2 - inset : cx - w / 2 + inset;
      points = new double[]{busX, 0, busX, ey, ex, ey};
    }
  }

  /**
   * Where the incoming edge meets the root of the shape: index 0 along x, index 1 along the depth.
   * A set start puts the port on the lower border of that axis, an end on the upper one, a middle
   * or centre on the centre line; start wins over end, end over the centre.
   */
  public static class LabelModel
  {
    private final boolean[][] flags = new boolean[2][4];

    public void setStart(int i, boolean b)
    {
      flags[i][0] = b;
    }

    public void setMiddle(int i, boolean b)
    {
      flags[i][1] = b;
    }

    public void setEnd(int i, boolean b)
    {
      flags[i][2] = b;
    }

    public void setCenter(int i, boolean b)
    {
      flags[i][3] = b;
    }

    /**
     * The port's offset from the centre along axis i for a root of the given size there, or
     * <code>unset</code> when no flag of that axis is set.
     */
    double position(int i, double size, double unset)
    {
      if(flags[i][0]) return -size / 2;
      if(flags[i][2]) return size / 2;
      if(flags[i][1] || flags[i][3]) return 0;
      return unset;
    }
  }
}
