package app.layout.router;

import app.geometry.Bounds;

import java.util.List;

/**
 * The cell partition behind a Router.
 */
public interface PointCursor extends Routing {
   /** Builds the cells of bounds around the obstacle links in entries. */
   void applyBounds(List entries, Bounds bounds);

   /** Cells sharing a border with cell. */
   List getOutgoing(RoutableNode cell);

   /** Obstacle links overlapping cell. */
   List getLinks(RoutableNode cell);

   /** Cells covered by the obstacle of link. */
   List cellsOf(Link link);

   /** Cells intersecting box. */
   List cellsIn(Bounds box);

   Bounds getBounds();

   void clear();
}
