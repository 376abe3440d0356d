package app.layout.tree;

import app.geometry.Environment;
import app.geom.Point2;
import app.graph.Edge;
import app.graph.GroupMap;
import app.graph.Node;
import app.util.Factory;

/**
 * Places the children of one tree node and combines their subtree shapes into the node's shape.
 * Shapes are measured in the node's own frame: x to the right of the node's centre, depth downwards
 * from the node's bottom border. The tree layouter sets the environment, calls placeNodes for every
 * node and then layoutSubtree from the leaves up.
 */
public abstract class TreePlacer
{
  /**
   * The orientation of a placer: the linear map from the frame of the shapes to the drawing.
   */
  public static class Side
  {
    /** Keeps the frame of the shapes: the tree grows downwards. */
    public static final Side DEFAULT = new Side();

    private final double xx;
    private final double xy;
    private final double yx;
    private final double yy;

    public Side()
    {
      this.xx = 1;
      this.xy = 0;
      this.yx = 0;
      this.yy = 1;
    }
  }

  protected Side orientation;

  /**
   * The graph being laid out; set by the tree layouter before it calls layoutSubtree.
   */
  protected Environment environment;

  /** The shape computed for each node that was laid out. */
  final GroupMap subtrees = Factory.createMap();

  protected TreePlacer(Side side)
  {
    this.orientation = side;
  }

  public Side getOrientation()
  {
    return orientation;
  }

  /**
   * Maps a point of the shapes' frame into the drawing's frame of the given orientation.
   */
  public static Point2 rotate(Side s, Point2 p)
  {
    return new Point2(s.xx * p.getX() + s.xy * p.getY(), s.yx * p.getX() + s.yy * p.getY());
  }

  /**
   * This base keeps no spacing of its own; subclasses set all of theirs.
   */
  public void setAllDistances(double distance)
  {
  }

  /**
   * The token stored per child; the tree layouter reads the side back with sideOf.
   */
  protected Object createPlacement(byte side)
  {
    return Byte.valueOf(side);
  }

  static byte sideOf(Object placement)
  {
    return placement instanceof Byte ? ((Byte)placement).byteValue() : 0;
  }

  /**
   * A new shape that holds only the box of <code>n</code>, with its origin at the node's bottom
   * centre.
   */
  protected Subtree newSubtree(Node n)
  {
    return new Subtree(n, environment.getBox(n).getWidth(), environment.getBox(n).getHeight());
  }

  /**
   * The shape computed earlier for the child <code>n</code>.
   */
  protected Subtree subtreeFor(Node n)
  {
    return (Subtree)subtrees.get(n);
  }

  /**
   * The point where <code>e</code> leaves its source, in the source's frame: x is its depth (the
   * bottom border, 0) and y its offset from the centre, taken from the source port of e.
   */
  protected Point2 slopeOf(Edge e)
  {
    return new Point2(0, environment.sourcePointOf(e).getX());
  }

  /**
   * The connector of <code>e</code> to the child shape <code>s</code>; the shape keeps it.
   */
  protected SubtreeShape.NodeLabel labelFor(Edge e, Subtree s)
  {
    s.inLabel = new SubtreeShape.NodeLabel(e, s, slopeOf(e).getY());
    return s.inLabel;
  }

  /**
   * The port model of <code>n</code>'s incoming edge, kept by the shape <code>s</code>.
   */
  protected SubtreeShape.LabelModel labelModelFor(Node n, Subtree s)
  {
    return s.model;
  }

  /**
   * The side at which the incoming edge of <code>n</code> meets it in the drawing: 1 top, 2 bottom,
   * 4 left, 8 right, or 0 when its port lies inside the node or it has no incoming edge.
   */
  protected NodeOffsets offsetsOf(Node n)
  {
    Edge e = n.lastInEdge();
    if(e == null) return new NodeOffsets(0);
    Point2 p = environment.targetPointOf(e);
    double w = environment.getBox(n).getWidth() / 2;
    double h = environment.getBox(n).getHeight() / 2;
    if(p.getY() <= -h) return new NodeOffsets(1);
    if(p.getY() >= h) return new NodeOffsets(2);
    if(p.getX() <= -w) return new NodeOffsets(4);
    if(p.getX() >= w) return new NodeOffsets(8);
    return new NodeOffsets(0);
  }

  /**
   * The side of the child <code>n</code>; used by placeNodes.
   */
  protected abstract byte placementOf(Node n);

  /**
   * Combines the shapes of the children of <code>n</code> into its shape.
   */
  protected abstract Subtree layoutSubtree(Node n, byte placement);

  /**
   * Stores a placement for every child of <code>root</code>.
   */
  public void placeNodes(Node root, GroupMap placements)
  {
    for(Edge e = root.firstOutEdge(); e != null; e = e.nextOutEdge())
    {
      placements.put(e.target(), createPlacement(placementOf(e.target())));
    }
  }
}
