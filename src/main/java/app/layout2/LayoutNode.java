/*
 * Holds a node's fixed size and movable center during layout. It also keeps its child EdgeReverser
 * links, a shift accumulator and rightBound, which acts as a floor for y. The center Point2 and
 * the Bounds are built lazily and cleared whenever x or y changes, so repeated getters return the
 * same object until then. Through setY and updateRightBound, y only moves to values above
 * rightBound.
 */
package app.layout2;

import app.graph.Node2;
import app.shapes.Bounded;
import app.geometry.Bounds;
import app.geom.Point2;

import java.util.ArrayList;

/**
 * A sized node placed by its center, with child EdgeReverser links. Center and bounds are cached
 * and rebuilt after setX, setY or an updateRightBound that raises y.
 */
class LayoutNode implements Bounded
{
  private final Node2 node;

  private final boolean leaf;

  private final double width;
  private final double height;

  private double x;
  private double y;

  private Point2 centerCache;
  private Bounds boundsCache;

  private ArrayList children;

  private double pendingShift;
  private double lastShift;

  private double rightBound;

  private boolean moved;


  LayoutNode(Node2 node, boolean leaf, Point2 center, double width, double height){
    this.node = node;
    this.width = width;
    this.height = height;

    this.x = center.getX();
    this.y = center.getY();

    this.leaf = leaf;

    this.children = new ArrayList();
    // Both shifts start at Double.MAX_VALUE until commitShift first runs. rightBound starts at the
    // most negative double, so the first updateRightBound always raises it.
    this.pendingShift = Double.MAX_VALUE;
    this.lastShift = Double.MAX_VALUE;
    this.rightBound = -Double.MAX_VALUE;
  }

  public Node2 getNode(){
    return node;
  }

  public double getLastShift(){
    return lastShift;
  }

  public double getPendingShift(){
    return pendingShift;
  }


  public void addShift(double dist){
    pendingShift += dist;
  }


  /**
   * The pending total becomes lastShift, and pending restarts at 0 with moved cleared, so each
   * round sums its shifts afresh.
   */
  public void commitShift(){
    this.lastShift = pendingShift;
    pendingShift = 0;
    moved = false;
  }


  public boolean isMoved(){
    return moved;
  }

  public void setMoved(boolean moved){
    this.moved = moved;
  }

  public double getRightBound(){
    return rightBound;
  }

  public void updateRightBound(double v){
    if(rightBound < v){
      rightBound = v;
      // Raising the bound drags y up only when y lies below it; with y at 10, a bound of 15 sets y
      // to 15, while a bound of 5 leaves y unchanged.
      if(y < v){
        boundsCache = null;
        centerCache = null;

        y = v;
      }
    }
  }

  void addChild(EdgeReverser child){
    this.children.add(child);
  }

  void clearChildren(){
    this.children.clear();
  }

  public int getChildCount(){
    return children.size();
  }

  public EdgeReverser getChild(int idx){
    return (EdgeReverser)children.get(idx);
  }


  public Point2 getCenter(){
    if(centerCache == null) centerCache = new Point2(x, y);
    return centerCache;
  }

  public double getY(){
    return y;
  }

  public double getX(){
    return x;
  }

  public void setX(double v){
    boundsCache = null;
    centerCache = null;

    x = v;
  }

  public void setY(double v){
    // A value not above rightBound is ignored without any signal, so y cannot be set to or below
    // the bound.
    if(rightBound < v){
      boundsCache = null;
      centerCache = null;

      y = v;
    }
  }

  public boolean isLeaf(){
    return leaf;
  }

  public double getHeight(){
    return height;
  }

  public double getWidth(){
    return width;
  }

  public Bounds getBounds(){
    if(boundsCache == null){
      // Bounds are derived from the center; for example, x 10 with width 4 gives a left edge of 8.
      this.boundsCache =  new Bounds(x - width / 2, y - height / 2, width, height);
    }
    return boundsCache;
  }


  public static boolean overlaps(LayoutNode n1, LayoutNode n2){
    double x1 = n1.getX() - n1.getWidth() * 0.5;
    double y1 = n1.getY() - n1.getHeight() * 0.5;

    double x2 = n2.getX() - n2.getWidth() * 0.5;
    double y2 = n2.getY() - n2.getHeight() * 0.5;


    // The comparisons are strict, so boxes that only touch along an edge do not count as
    // overlapping. The current x and y are used, not the caches.
    return x1 + n1.getWidth() > x2 && y1 + n1.getHeight() > y2 && x1 < x2 + n2.getWidth() && y1 < y2 + n2.getHeight();

  }

}
