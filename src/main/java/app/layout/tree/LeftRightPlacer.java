package app.layout.tree;

import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.Node;
import app.graph.GroupMap;
import app.graph.NodeMap2;
import app.geometry.Environment;
import app.geom.Point2;
import app.layout.tree.SubtreeShape.LabelModel;
import app.layout.tree.SubtreeShape.NodeLabel;
import app.geom.Range;
import app.util.Predicate;

import java.util.Comparator;

/**
 * Places each child of a node on one of two sides, chosen per child from the leftRightKey flags or
 * by alternating; the last child can be given its own position.
 */
public class LeftRightPlacer extends TreePlacer
{
  private boolean alternateSides = true;
  private double minimumDistance = 20D;

  private double siblingDistance = 20D;

  private double offset = 0D;

  private double subtreeGap = 0D;

  private boolean compact = false;

  /**
   * Key of the environment map whose flag per child picks its side: a flagged child goes on side
   * 1, any other on side 3, unless compact is set.
   */
  public static final Object leftRightKey = "y.layout.tree.LeftRightPlacer.LEFT_RIGHT_DPKEY";

  public LeftRightPlacer()
  {
    this(Side.DEFAULT);
  }

  /**
   * Creates a new instance for the given <code>side</code>.
   */
  public LeftRightPlacer(TreePlacer.Side side)
  {
    super(side);
  }

  public double getMinimumDistance()
  {
    return minimumDistance;
  }

  /**
   * Specifies the minimum distance used when placing child subtrees.
   * @param minimumDistance the new minimum distance. Only nonnegative values
   * are accepted.
   * @throws IllegalArgumentException if <code>minimumDistance</code> is negative
   */
  public void setMinimumDistance(double minimumDistance)
  {
    if(minimumDistance < 0)
      throw new IllegalArgumentException();
    this.minimumDistance = minimumDistance;
  }


  /**
   * Returns the minimum distance between two sibling subtrees.
   */
  public double getSiblingDistance()
  {
    return siblingDistance;
  }

  /**
   * Specifies the minimum distance between any two subtrees that have the
   * same parent.
   * @param siblingDistance the new sibling distance. Only nonnegative values
   * are accepted.
   * @throws IllegalArgumentException if <code>siblingDistance</code> is negative
   */
  public void setSiblingDistance(double siblingDistance)
  {
    if(siblingDistance < 0)
      throw new IllegalArgumentException();
    this.siblingDistance = siblingDistance;
  }

  public void setAllDistances(double distance)
  {
    super.setAllDistances(distance);
    setMinimumDistance(distance);
    setSiblingDistance(distance);
  }

  void setOffset(double offset)
  {
    this.offset = offset;
  }

  void setSubtreeGap(double subtreeGap)
  {
    this.subtreeGap = subtreeGap;
  }

  public void placeNodes(Node root, GroupMap placements)
  {
    // The environment comes from the root's data and is cleared in the finally block, so it never
    // outlives this call, even when placing throws.
    environment = (Environment)root.getData();
    try
    {
      final int lastIndex = root.outDegree() - 1;
      // Without a map the sides alternate 1, 3, 1, ... starting with 1. When compact is set this
      // stays false, so every child gets side 3.
      boolean left = !compact;
      final NodeMap2 sideFlags = environment.getMap(leftRightKey);
      int childIndex = 0;
      for(Edge e = root.firstOutEdge(); e != null; e = e.nextOutEdge())
      {
        Node child = e.target();
        // A flag map overrides the alternation for each child when compact is off.
        if(sideFlags != null && !compact)
        {
          left = sideFlags.getBool(child);
        }
        int side;
        // With alternateSides the last child always gets side 0, even when compact is set. A root
        // without edges gives lastIndex -1 and the loop never runs.
        if(alternateSides && childIndex == lastIndex)
        {
          side = 0;
        }
        else if(left)
        {
          side = 1;
        }
        else
        {
          side = 3;
        }
        left = !compact && !left;
        // Only the values 0, 1 and 3 are produced here.
        placements.put(child, createPlacement((byte)side));
        ++childIndex;
      }
    }
    finally
    {
      environment = null;
    }
  }

  /**
   * Placements are assigned per child in placeNodes, so this per-node hook is not supported.
   */
  protected byte placementOf(Node node)
  {
    throw new IllegalStateException("Should not be called");
  }
  
  
  /**
   * Combines the subtrees of the children of <code>node</code> and returns
   * the resulting placement information.
   */
  protected Subtree layoutSubtree(Node node, byte placement)
  {
    // nodeSubtree collects the children and, for a node without edges, its placement.
    Subtree nodeSubtree = newSubtree(node);
    Subtree result = newSubtree(node);

    if(node.outDegree() == 0)
    {
      applyPlacements(node, placement, nodeSubtree);
      return nodeSubtree;
    }

    Edge e = node.firstOutEdge();
    if(e == null)
    {
      return nodeSubtree;
    }

    final NodeMap2 sideFlags = environment.getMap(leftRightKey);
    double bottom = Double.NEGATIVE_INFINITY;
    double top = Double.POSITIVE_INFINITY;
    double minOffset = Double.POSITIVE_INFINITY;
    double maxOffset = Double.NEGATIVE_INFINITY;
    // Gathers the smallest slope x and the y range over all edges. bottom is raised later, from
    // child heights.
    for(Edge e2 = e; e2 != null; e2 = e2.nextOutEdge())
    {
      Point2 c = slopeOf(e2);
      if(top > c.getX())
      {
        top = c.getX();
      }
      if(minOffset > c.getY())
      {
        minOffset = c.getY();
      }
      if(maxOffset < c.getY())
      {
        maxOffset = c.getY();
      }
    }
    // Only the part of offset beyond siblingDistance shifts the stacks: offset 30 and
    // siblingDistance 20 give 10, and anything up to 20 gives 0.
    double shift = offset > siblingDistance ? (offset - siblingDistance) : 0;
    // Each side has its own shared bound, so children on the same side stack against each other.
    Range sharedLeftBound = new Range(-Double.MAX_VALUE, Double.MAX_VALUE, result.getX() + shift);
    Range sharedRightBound = new Range(-Double.MAX_VALUE, Double.MAX_VALUE, result.getX() + shift);
    Range minOffsetLine = new Range(-Double.MAX_VALUE, Double.MAX_VALUE, minOffset);
    Range maxOffsetLine = new Range(-Double.MAX_VALUE, Double.MAX_VALUE, maxOffset);


    // Without a map the first child goes to the left branch and the toggles at the end of each
    // branch alternate the sides. With compact set, every child takes the right branch.
    boolean left = true;
    final int lastIndex = node.outDegree() - 1;
    int childIndex = 0;
    for(EdgeIterator it = node.outEdges(); it.hasNext(); it.next())
    {
      e = it.edge();
      Node child = e.target();

      if(sideFlags != null)
      {
        left = sideFlags.getBool(child);
      }
      Subtree childLayout = subtreeFor(child);

      if(alternateSides && childIndex == lastIndex && !compact)
      {
        Point2 childSlope = slopeOf(e);
        // Moves the child so that its anchor lines up with the y of its edge slope.
        childLayout.setX(childSlope.getY() - childLayout.getAnchor());
        // Works on copies so the shared bounds keep their value. The last child is never added to
        // either bound.
        Range b1 = sharedRightBound.copy(false, false);
        b1.expand(minimumDistance, minimumDistance, true);
        Range b2 = sharedLeftBound.copy(false, false);
        b2.expand(minimumDistance, minimumDistance, true);
        // The connectors of the siblings, widened like their boxes, so the child clears their legs.
        for(Edge e2 = node.firstOutEdge(); e2 != e; e2 = e2.nextOutEdge())
        {
          double[] p = subtreeFor(e2.target()).inLabel.points;
          for(int i = 2; i < p.length; i += 2)
          {
            b1.setMaxValue(Math.min(p[i - 2], p[i]) - minimumDistance, Math.max(p[i - 2], p[i]) + minimumDistance, Math.max(p[i - 1], p[i + 1]));
          }
        }
        // Takes the lower of the two expanded bounds, so the child clears both stacks by
        // siblingDistance.
        childLayout.setY(Math.min(childLayout.bound(0, b2), childLayout.bound(0, b1)) - siblingDistance);
        NodeLabel label = labelFor(e, childLayout);
	      childLayout.finish();
        label.update();
      }
      else if(left && !compact)
      {
        // The gap is the larger of the two values: minimumDistance 20 and subtreeGap 35 give 35.
        childLayout.alignLeftOf(minOffsetLine, Math.max(minimumDistance, subtreeGap));
        NodeLabel label = labelFor(e, childLayout);
	      // The label side is set before finish, and update runs after alignment so the label
	      // follows the final position.
	      label.placeLeft(0);
	      childLayout.finish();
        Range b2 = sharedLeftBound.copy(false, false);
        b2.expand(minimumDistance, minimumDistance, true);
        childLayout.alignBelow(b2, siblingDistance);
        label.update();

        // Grows the shared left bound after alignment, so the next left child stacks beyond this
        // one.
        childLayout.extendTo(sharedLeftBound);
        left = !left;
      }
      else
      {
        childLayout.alignRightOf(maxOffsetLine, Math.max(minimumDistance, subtreeGap));
  	    NodeLabel label = labelFor(e, childLayout);
  	    label.placeRight(0);
	      childLayout.finish();
        Range b2 = sharedRightBound.copy(false, false);
        b2.expand(minimumDistance, minimumDistance, true);
        childLayout.alignBelow(b2, siblingDistance);
        label.update();

        childLayout.extendTo(sharedRightBound);
        left = !left;
      }
      
      // The largest child height becomes the upper extent passed to setBounds.
      bottom = Math.max(bottom, childLayout.getHeight());
      nodeSubtree.addChild(childLayout);
      ++childIndex;
    }

    nodeSubtree.setBounds(minOffset, top, maxOffset - minOffset, bottom - top);
    applyPlacements(node, placement, nodeSubtree);

    return nodeSubtree;
  }

  /**
   * Applies <code>placement</code> to the label model of <code>nodeSubtree</code>
   * according to the offsets type of <code>node</code>, then finishes
   * <code>nodeSubtree</code>. Does nothing if <code>node</code> has no parent edge.
   * @param node   the node whose placement is applied
   * @param placement  the placement value (0 to 3)
   * @param nodeSubtree the placement information of the subtree of <code>node</code>
   */
  private void applyPlacements(Node node, byte placement, Subtree nodeSubtree)
  {
    // A node without a parent edge gets no label changes and is not finished here.
    if(node.lastInEdge() == null) return;

    NodeOffsets offsets = offsetsOf(node);
    LabelModel labelModel = labelModelFor(node, nodeSubtree);

    // A placement outside 0 to 3 returns without finishing. Offset types not listed leave the
    // label model as it is.
    switch(placement)
    {
      case 0:
        switch(offsets.getType())
        {
          case 2:
            labelModel.setMiddle(0, true);
            labelModel.setStart(0, true);
            break;
          case 4:
            labelModel.setStart(0, true);
            break;
          case 8:
            labelModel.setEnd(0, true);
            break;
        }
        break;
      case 1:
        switch(offsets.getType())
        {
          case 1:
            labelModel.setCenter(0, true);
            break;
          case 2:
            labelModel.setMiddle(0, true);
            break;
          case 8:
            labelModel.setEnd(0, true);
            labelModel.setCenter(1, true);
            break;
        }
        break;
      case 2:
        switch(offsets.getType())
        {
          case 1:
            labelModel.setCenter(0, true);
            labelModel.setEnd(1, true);
            break;
          case 2:
            labelModel.setMiddle(0, true);
            labelModel.setStart(1, true);
            break;
          case 8:
            labelModel.setEnd(1, true);
            break;
          default:
            labelModel.setStart(1, true);
            break;
        }
        break;
      case 3:
        switch(offsets.getType())
        {
          case 1:
            labelModel.setCenter(0, true);
            break;
          case 2:
            labelModel.setMiddle(0, true);
            break;
          case 4:
            labelModel.setStart(0, true);
            labelModel.setCenter(0, true);
            break;
        }
        break;
      default:
        return;
    }
    nodeSubtree.finish();
  }


  /**
   * Returns true if the last child of a node is placed separately from the
   * children that alternate between both sides.
   * @see #setAlternateSides(boolean)
   */
  public boolean getAlternateSides()
  {
    return alternateSides;
  }

  /**
   * Specifies whether the last child of a node is placed separately from the
   * children that alternate between both sides.
   * @param b the new value
   */
  public void setAlternateSides(boolean b)
  {
    alternateSides = b;
  }

  /**
   * a <code>Comparator</code> that allows for sorting the outgoing edges for
   * a certain node in such a way, that it conforms to the implementation of this
   * <code>TreePlacer</code>.
   * @return a <code>Comparator</code> that allows for sorting outgoing edges.
   */
  public Comparator createSlopeComparator()
  {
    return new Comparator(){
      public int compare(Object o1, Object o2)
      {
        Node u = ((Edge)o1).target();
        Node v = ((Edge)o2).target();

        // Uses the environment of the first target, and measures v relative to u in the placer's
        // orientation.
        Environment e = (Environment)u.getData();
        Point2 pu = new Point2(e.getCenterX(v) - e.getCenterX(u), e.getCenterY(v) - e.getCenterY(u));
        pu = rotate(orientation, pu);

        if(pu.getX() == 0) return 0;
        // A larger rotated x sorts first; an equal x compares as 0.
        return pu.getX() > 0 ? -1 : 1;
      }
    };
  }


  /**
   * Specifies whether all children are placed on the same side, ignoring the
   * side information provided for {@link #leftRightKey}.
   *
   * @see #setAlternateSides(boolean)
   */
  void setCompact(boolean compact)
  {
    this.compact = compact;
  }

  /**
   * Returns true if all children are placed on the same side, ignoring the
   * side information provided for {@link #leftRightKey}.
   *
   * @see #setAlternateSides(boolean)
   */
  boolean getCompact()
  {
    return compact;
  }


  /**
   * Accepts a node if the position of its parent relative to the node, rotated
   * by the orientation of the parent's placer, has a positive y value.
   */
  public final static class SlopeFilter extends Predicate
  {
    private NodeMap2 placers;

    public SlopeFilter(NodeMap2 placers)
    {
      this.placers = placers;
    }

    public boolean test(Object arg)
    {
      Node node = (Node)arg;
      // The node must have an edge; the source of its last edge is taken as the parent.
      Node parent = node.lastInEdge().source();
      Environment e = (Environment)node.getData();
      Point2 u = e.getCenter(node);
      Point2 v = e.getCenter(parent);
      Point2 d = new Point2(v.getX() - u.getX(), v.getY() - u.getY());
      Object o = placers.get(parent);
      // A parent whose value is not a TreePlacer, including null, is rejected.
      if(!(o instanceof TreePlacer)) return false;
      return TreePlacer.rotate(((TreePlacer)o).getOrientation(), d).getY() > 0;
    }
  }
}
