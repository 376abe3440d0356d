package app.geometry;

import app.geom.Point2;
import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.Node2;
import app.graph.NodeCursor;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Statics on the geometry of a layout graph: bounding boxes, moving nodes, plain edge paths and
 * the graph's reservations.
 */
public class LayerListener
{
  private LayerListener()
  {
  }

  /**
   * The union of the rectangles of the nodes and the paths of the edges; with
   * <code>withReservations</code> also the nodes' reservations and with
   * <code>withObstructions</code> the edges' obstructions. No caller gives the third flag a
   * meaning of its own, so it adds nothing. An empty union is the empty rectangle at the origin.
   */
  public static Rectangle2D getBoundingBox(Environment env, NodeCursor nodes, EdgeIterator edges,
      boolean withReservations, boolean withObstructions, boolean third)
  {
    Rectangle2D box = null;
    for(; nodes.ok(); nodes.next())
    {
      box = add(box, env.nodeBounds(nodes.node()));
      if(withReservations)
      {
        Reservation[] rs = env.getReservations(nodes.node());
        for(int i = 0; i < rs.length; i++) box = add(box, rs[i].getBounds());
      }
    }
    for(; edges.ok(); edges.next())
    {
      Edge e = edges.edge();
      Point2[] path = env.getPath(e).toPoints();
      for(int i = 0; i < path.length; i++)
      {
        box = add(box, new Bounds(path[i].x, path[i].y, 0, 0));
      }
      if(withObstructions)
      {
        Obstruction[] os = env.getObstructions(e);
        for(int i = 0; i < os.length; i++) box = add(box, os[i].getBounds());
      }
    }
    return box == null ? new Rectangle2D.Double() : box;
  }

  private static Rectangle2D add(Rectangle2D box, Bounds b)
  {
    Rectangle2D r = new Rectangle2D.Double(b.x, b.y, b.width, b.height);
    if(box == null) return r;
    Rectangle2D.union(box, r, box);
    return box;
  }

  /** The reservations of the graph. */
  public static RouteState getRouteState(Environment env)
  {
    return env.routeState();
  }

  /**
   * Moves each of the nodes once by (dx, dy), and the bends of the edges between two of them.
   */
  public static void move(Environment env, NodeCursor nodes, double dx, double dy)
  {
    Set moved = new HashSet();
    for(; nodes.ok(); nodes.next())
    {
      moved.add(nodes.node());
    }
    for(Iterator it = moved.iterator(); it.hasNext();)
    {
      Node2 n = (Node2)it.next();
      env.setLocation(n, env.getX(n) + dx, env.getY(n) + dy);
    }
    for(EdgeIterator ec = env.edges(); ec.ok(); ec.next())
    {
      Edge e = ec.edge();
      if(moved.contains(e.source()) && moved.contains(e.target()))
      {
        EdgePath path = env.getEdgeLayout(e);
        Point2[] bends = new Point2[path.pointCount()];
        for(int i = 0; i < bends.length; i++) bends[i] = path.getPoint(i);
        path.clearPoints();
        for(int i = 0; i < bends.length; i++) path.addPoint(bends[i].x + dx, bends[i].y + dy);
      }
    }
  }

  /**
   * Removes all bends and puts both ports of every edge at the centres of its nodes.
   */
  public static void resetPaths(Environment env)
  {
    for(EdgeIterator ec = env.edges(); ec.ok(); ec.next())
    {
      EdgePath path = env.getEdgeLayout(ec.edge());
      path.clearPoints();
      path.setSourcePoint(Point2.ORIGIN);
      path.setTargetPoint(Point2.ORIGIN);
    }
  }
}
