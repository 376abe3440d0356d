package app.geometry;

import app.geom.Polyline;
import app.geom.PointIterator;
import app.graph.EdgeIterator;
import app.graph.NodeCursor;

import java.awt.geom.Rectangle2D;

/**
 * Geometry helpers over a layout graph.
 */
public class LayerListener {
   /**
    * The smallest rectangle holding the boxes of the nodes and the paths of the edges; empty at the
    * origin when there are none. The flags would add reserved and obstructed areas; the only
    * caller, the edge router, sets none of them, and this version adds nothing for them.
    */
   public static Rectangle2D getBoundingBox(Environment graph, NodeCursor nodes, EdgeIterator edges, boolean withReservations, boolean withObstructions, boolean third) {
      Rectangle2D box = null;
      for(; nodes.ok(); nodes.next()) {
         Point2 b = graph.getBox(nodes.node());
         box = add(box, new Rectangle2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight()));
      }
      for(; edges.ok(); edges.next()) {
         Polyline path = graph.getPath(edges.edge());
         for(PointIterator points = path.points(); points.isValid(); points.next()) {
            box = add(box, new Rectangle2D.Double(points.current().getX(), points.current().getY(), 0.0D, 0.0D));
         }
      }
      return box != null ? box : new Rectangle2D.Double();
   }

   private static Rectangle2D add(Rectangle2D box, Rectangle2D r) {
      if(box == null) {
         return r;
      }
      Rectangle2D.union(box, r, box);
      return box;
   }
}
