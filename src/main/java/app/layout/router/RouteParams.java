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
   double getVertexWeight() {
      return this.vertexWeight;
   }

   /** Weight of crossing a Layer.Branch item. */
   double getBranchWeight() {
      return this.branchWeight;
   }

   /** Weight of crossing a Junction item. */
   double getJunctionWeight() {
      return this.junctionWeight;
   }

   /** Penalty for an unconnectable cell. */
   double getUnconnectablePenalty() {
      return this.unconnectable;
   }
}
