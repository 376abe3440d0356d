package app.layout.tree;

import app.geom.Range;
import app.graph.Node;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shape of a subtree: the boxes of its nodes and connectors, the node centres and the edge
 * routes, in the frame of its root (x from the root's centre, depth down from the root's bottom).
 * The shape sits in its parent's frame at an offset that setX, setY and the align methods change.
 * Outlines against border lines use four contours: top and bottom over x, left and right over the
 * depth.
 */
public class Subtree extends SubtreeShape
{
  final Node root;
  private final double width;
  private final double height;
  private double x;
  private double depth;

  /** Boxes as {x1, depth1, x2, depth2}. */
  final List boxes = new ArrayList();
  /** Node to its centre {x, depth}. */
  final Map centres = new LinkedHashMap();
  /** The connectors of the edges inside the shape. */
  final List routes = new ArrayList();

  private final Range[] contours = new Range[4];

  Subtree(Node root, double width, double height)
  {
    this.root = root;
    this.width = width;
    this.height = height;
    boxes.add(new double[]{-width / 2, -height, width / 2, 0});
    centres.put(root, new double[]{0, -height / 2});
  }

  double getWidth()
  {
    return width;
  }

  double getRootHeight()
  {
    return height;
  }

  double getDepth()
  {
    return depth;
  }

  public double getX()
  {
    return x;
  }

  public void setX(double x)
  {
    this.x = x;
  }

  /**
   * Places the origin y above the parent's origin, so a shape below its parent gets a negative y.
   */
  public void setY(double y)
  {
    this.depth = -y;
  }

  /**
   * The x of the root's port for its incoming edge, relative to the root's centre.
   */
  public double getAnchor()
  {
    return model.position(0, width, 0);
  }

  /**
   * The depth of the root's centre in the parent's frame.
   */
  public double getHeight()
  {
    return depth - height / 2;
  }

  /**
   * The distance between the border line r and the shape's top (side 0) or bottom (any other
   * side), taken at the current x and depth 0: the top's depth minus r, or r minus the bottom's.
   * Its negation is the depth at which the shape touches r.
   */
  public double bound(int side, Range r)
  {
    Range own = contour(side == 0 ? 0 : 1).copy(false, false);
    own.translateX(x);
    return side == 0 ? r.getMinDistance(own) : own.getMinDistance(r);
  }

  /**
   * Moves the shape along x until its right side lies gap left of the line r (a function of the
   * depth).
   */
  public void alignLeftOf(Range r, double gap)
  {
    Range own = contour(3).copy(false, false);
    own.translateX(depth);
    own.translateY(x);
    x += own.getMinDistance(r) - gap;
  }

  /**
   * Moves the shape along x until its left side lies gap right of the line r.
   */
  public void alignRightOf(Range r, double gap)
  {
    Range own = contour(2).copy(false, false);
    own.translateX(depth);
    own.translateY(x);
    x += gap - r.getMinDistance(own);
  }

  /**
   * Moves the shape in depth until its top lies d below the border line r (a function of x).
   */
  public void alignBelow(Range r, double d)
  {
    depth = d - bound(0, r);
  }

  /**
   * Lowers the border line r to the shape's bottom where the shape lies deeper.
   */
  public void extendTo(Range r)
  {
    for(Iterator it = boxes.iterator(); it.hasNext();)
    {
      double[] b = (double[])it.next();
      r.setMaxValue(x + b[0], x + b[2], depth + b[3]);
    }
  }

  /**
   * Computes the contours; a shape changed afterwards computes them again when asked.
   */
  public void finish()
  {
    for(int i = 0; i < contours.length; i++)
    {
      contours[i] = null;
      contour(i);
    }
  }

  /**
   * Takes the child's boxes, centres and routes at the child's offset, and the child's connector.
   */
  public void addChild(Subtree child)
  {
    for(Iterator it = child.boxes.iterator(); it.hasNext();)
    {
      double[] b = (double[])it.next();
      boxes.add(new double[]{b[0] + child.x, b[1] + child.depth, b[2] + child.x, b[3] + child.depth});
    }
    for(Iterator it = child.centres.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry en = (Map.Entry)it.next();
      double[] c = (double[])en.getValue();
      centres.put(en.getKey(), new double[]{c[0] + child.x, c[1] + child.depth});
    }
    for(Iterator it = child.routes.iterator(); it.hasNext();)
    {
      NodeLabel route = (NodeLabel)it.next();
      double[] p = route.points.clone();
      for(int i = 0; i < p.length; i += 2)
      {
        p[i] += child.x;
        p[i + 1] += child.depth;
      }
      NodeLabel moved = new NodeLabel(route.edge, null, 0);
      moved.points = p;
      routes.add(moved);
    }
    if(child.inLabel != null && child.inLabel.points != null) routes.add(child.inLabel);
    clearContours();
  }

  /**
   * Adds the box from (x, y) to (x + w, y + h), y and h measured in depth.
   */
  public void setBounds(double x, double y, double w, double h)
  {
    boxes.add(new double[]{x, y, x + w, y + h});
    clearContours();
  }

  private void clearContours()
  {
    for(int i = 0; i < contours.length; i++) contours[i] = null;
  }

  /**
   * Contour 0 is the top (least depth over x), 1 the bottom, 2 the left side (least x over the
   * depth) and 3 the right side.
   */
  private Range contour(int kind)
  {
    if(contours[kind] == null)
    {
      Range r = null;
      for(Iterator it = boxes.iterator(); it.hasNext();)
      {
        double[] b = (double[])it.next();
        double from = kind < 2 ? b[0] : b[1];
        double to = kind < 2 ? b[2] : b[3];
        double v = b[kind == 0 ? 1 : kind == 1 ? 3 : kind == 2 ? 0 : 2];
        if(!(from < to)) continue;
        if(r == null) r = new Range(from, to, v);
        else if(kind % 2 == 0) r.setMinValue(from, to, v);
        else r.setMaxValue(from, to, v);
      }
      contours[kind] = r;
    }
    return contours[kind];
  }
}
