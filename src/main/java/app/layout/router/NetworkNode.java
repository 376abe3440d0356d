package app.layout.router;

import app.graph.Edge;

/**
 * A segment to be placed in a channel: its position must lie in range; extent is its span along
 * the segment.
 */
class NetworkNode {
   private final Interval range;
   private final Interval extent;
   private final double spacing;
   private final Edge edge;
   private final Block block;

   NetworkNode(Interval range, Interval extent, double spacing, Edge edge, Block block) {
      this.range = range;
      this.extent = extent;
      this.spacing = spacing;
      this.edge = edge;
      this.block = block;
   }

   Interval getRange() {
      return this.range;
   }

   Interval getExtent() {
      return this.extent;
   }

   boolean isLocked() {
      return false;
   }

   boolean isAnchored() {
      return this.range.getMin() == this.range.getMax();
   }

   double getSpacing() {
      return this.spacing;
   }

   /** 1 or -1 when the segment should lean to higher or lower positions; 0 here. */
   int getDirection() {
      return 0;
   }

   Edge getEdge() {
      return this.edge;
   }

   Block getBlock() {
      return this.block;
   }
}
