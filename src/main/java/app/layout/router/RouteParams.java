package app.layout.router;

/**
 * Penalties of one edge's search: its margin, the crossing weights of obstacle kinds and the
 * penalty for a cell the edge cannot connect through.
 */
class RouteParams {
   private final double margin;
   private final double vertexWeight;
   private final double branchWeight;
   private final double junctionWeight;
   private final double unconnectable;

   RouteParams(double margin, double vertexWeight, double branchWeight, double junctionWeight, double unconnectable) {
      this.margin = margin;
      this.vertexWeight = vertexWeight;
      this.branchWeight = branchWeight;
      this.junctionWeight = junctionWeight;
      this.unconnectable = unconnectable;
   }

   double getMargin() {
      return this.margin;
   }

   /** Weight of crossing a graph node. */
   double v() {
      return this.vertexWeight;
   }

   /** Weight of crossing a Layer.Branch item. */
   double x() {
      return this.branchWeight;
   }

   /** Weight of crossing a Junction item. */
   double y() {
      return this.junctionWeight;
   }

   /** Penalty for an unconnectable cell. */
   double H() {
      return this.unconnectable;
   }
}
