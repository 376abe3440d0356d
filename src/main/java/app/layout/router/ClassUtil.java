package app.layout.router;

/**
 * Borders between adjacent cells.
 */
class ClassUtil {
   /**
    * The common border of two cells that touch; horizontal when one lies above the other.
    */
   static EdgeRoute border(RoutableNode first, RoutableNode second) {
      if(first.getMaxX() == second.getMinX() || second.getMaxX() == first.getMinX()) {
         double x = first.getMaxX() == second.getMinX() ? first.getMaxX() : first.getMinX();
         return new EdgeRoute(Math.max(first.getMinY(), second.getMinY()), Math.min(first.getMaxY(), second.getMaxY()), x, false);
      }
      double y = first.getMaxY() == second.getMinY() ? first.getMaxY() : first.getMinY();
      return new EdgeRoute(Math.max(first.getMinX(), second.getMinX()), Math.min(first.getMaxX(), second.getMaxX()), y, true);
   }

   static EdgeRoute border(PathEntry entry, RoutableNode cell) {
      return border(entry.getNode(), cell);
   }
}
