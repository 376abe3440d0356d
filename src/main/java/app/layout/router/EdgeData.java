package app.layout.router;

/**
 * Extents of a routed edge on its left and right side.
 */
class EdgeData {
   private final double left;
   private final double right;

   EdgeData(double left, double right) {
      this.left = left;
      this.right = right;
   }

   double getLeft() {
      return this.left;
   }

   double getRight() {
      return this.right;
   }

   double getExtent() {
      return this.left + this.right;
   }
}
