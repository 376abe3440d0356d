package app.layout.router;

/**
 * Borders between adjacent cells.
 */
class ClassUtil {
   /**
    * The common border of two cells that touch; horizontal when one lies above the other.
    */
   static EdgeRoute a(RoutableNode a, RoutableNode b) {
      if(a.getMaxX() == b.getMinX() || b.getMaxX() == a.getMinX()) {
         double x = a.getMaxX() == b.getMinX() ? a.getMaxX() : a.getMinX();
         return new EdgeRoute(Math.max(a.getMinY(), b.getMinY()), Math.min(a.getMaxY(), b.getMaxY()), x, false);
      }
      double y = a.getMaxY() == b.getMinY() ? a.getMaxY() : a.getMinY();
      return new EdgeRoute(Math.max(a.getMinX(), b.getMinX()), Math.min(a.getMaxX(), b.getMaxX()), y, true);
   }

   static EdgeRoute a(PathEntry entry, RoutableNode cell) {
      return a(entry.getNode(), cell);
   }
}
