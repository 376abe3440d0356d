package app.layout;

import app.geometry.partition.PartitionRow;

/**
 * A swimlane. Lanes are ordered by their position; OrderAssigner gives them dense indices.
 */
class Rank implements Comparable {
  /** Per-node provider of the node's Rank. */
  static final Object KEY = "Rank.KEY";

  private final int position;
  private int index;

  Rank(int position) {
    this.position = position;
    this.index = position;
  }

  public int index() {
    return index;
  }

  public void setIndex(int i) {
    index = i;
  }

  public int compareTo(Object o) {
    return Integer.compare(position, ((Rank) o).position);
  }

  /** Capacity and use of this lane in a partition row; lanes of this layout have no rows. */
  public Bounds getBounds(PartitionRow row) {
    return null;
  }

  /** Capacity and use of a lane in a row. */
  static class Bounds {
    private final double capacity;
    private final double used;

    Bounds(double capacity, double used) {
      this.capacity = capacity;
      this.used = used;
    }

    public double getCapacity() {
      return capacity;
    }

    public double getUsed() {
      return used;
    }
  }
}
