package app.layout;

import app.geometry.NodeInfo;

/**
 * A port candidate: the sides of its node an edge end may use, or a fixed anchor relative to the
 * node centre.
 */
public class Blockage {
   /** Edge data key: Collection of Blockage at the source. */
   public static final Object SOURCE_KEY = "Blockage.SOURCE_KEY";
   /** Edge data key: Collection of Blockage at the target. */
   public static final Object TARGET_KEY = "Blockage.TARGET_KEY";
   private final boolean fixed;
   private final double offsetX;
   private final double offsetY;
   private final int sideMask;

   private Blockage(boolean fixed, double offsetX, double offsetY, int sideMask) {
      this.fixed = fixed;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      this.sideMask = sideMask;
   }

   /** A fixed candidate at offset (x, y) from the node centre on the given side (0 = any). */
   public static Blockage at(double x, double y, byte side) {
      return new Blockage(true, x, y, side == 0 ? 255 : side);
   }

   /** A candidate anywhere on the side of a port constraint. */
   public static Blockage of(NodeInfo constraint) {
      return new Blockage(false, 0.0D, 0.0D, constraint.getSide() == 0 ? 255 : constraint.getSide());
   }

   /** A fixed anchor is an obstacle for other edges. */
   public boolean isBlocking() {
      return this.fixed;
   }

   public boolean hasFixedLocation() {
      return this.fixed;
   }

   public double getOffsetX() {
      return this.offsetX;
   }

   public double getOffsetY() {
      return this.offsetY;
   }

   /** Allowed sides: 1 north, 2 south, 4 east, 8 west; 255 any. */
   public int getSideMask() {
      return this.sideMask;
   }

   /**
    * The cost of using the candidate: a fixed anchor costs its offset along the layer (x, or y for
    * the turned orientations 1 and 3) in units of the distance; a free one costs nothing.
    */
   public double getCost(byte direction, int distance) {
      if (!this.fixed) {
         return 0.0D;
      }
      double along = direction == 1 || direction == 3 ? this.offsetY : this.offsetX;
      return along / Math.max(1, distance);
   }
}
