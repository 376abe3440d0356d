package app.layout.router;

/**
 * A piece of an edge segment inside a cell: its span along the segment and its orientation.
 */
class EdgeInfo {
   private final Interval interval;
   private final boolean horizontal;
   private final Block block;

   EdgeInfo(Interval interval, boolean horizontal, Block block) {
      this.interval = interval;
      this.horizontal = horizontal;
      this.block = block;
   }

   Interval getInterval() {
      return this.interval;
   }

   boolean isHorizontal() {
      return this.horizontal;
   }

   Block getBlock() {
      return this.block;
   }
}
