package app.layout;

import app.geometry.NodeInfo;

/**
 * A port candidate of an edge end: either a fixed anchor relative to the node centre on one side,
 * or any point of the sides in a mask (1 north, 2 south, 4 east, 8 west; 255 any), with a cost.
 */
public class Blockage {
  /** Per-edge Collection of Blockages at the source end. */
  public static final Object SOURCE_KEY = "Blockage.SOURCE_KEY";
  /** Per-edge Collection of Blockages at the target end. */
  public static final Object TARGET_KEY = "Blockage.TARGET_KEY";

  private final boolean fixed;
  private final double offsetX;
  private final double offsetY;
  private final int sideMask;
  private final double cost;

  public Blockage(boolean fixed, double offsetX, double offsetY, int sideMask, double cost) {
    this.fixed = fixed;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.sideMask = sideMask;
    this.cost = cost;
  }

  /** A fixed candidate at (x, y) relative to the node centre, on the given side. */
  public static Blockage at(double x, double y, byte side) {
    return new Blockage(true, x, y, side == 0 ? 255 : side, 0);
  }

  /** A free candidate on the side of a weak port constraint. */
  public static Blockage of(NodeInfo pc) {
    return new Blockage(false, 0, 0, pc.isAnySide() ? 255 : pc.getSide(), 0);
  }

  public boolean isBlocking() {
    return fixed;
  }

  public boolean hasFixedLocation() {
    return isBlocking();
  }

  public double getOffsetX() {
    return offsetX;
  }

  public double getOffsetY() {
    return offsetY;
  }

  public int getSideMask() {
    return sideMask;
  }

  /**
   * The cost of the candidate; a fixed anchor adds its offset along the layer (x, or y for the
   * turned orientations 1 and 3) in units of the distance.
   */
  public double getCost(byte direction, int distance) {
    if (!fixed) {
      return cost;
    }
    double along = direction == 1 || direction == 3 ? offsetY : offsetX;
    return cost + along / Math.max(1, distance);
  }
}
