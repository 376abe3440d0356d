package app.layout.force.cell;

/**
 * A grid cell with the count and the mean position of its members, so that far away cells can act
 * as one aggregate.
 */
public class Contact extends Cell {

  final int column;

  final int row;

  private final double capacity;

  private double sumX;

  private double sumY;

  private double sumZ;

  Contact(int column, int row, double capacity) {
    this.column = column;
    this.row = row;
    this.capacity = capacity;
  }

  public Cell getCell() {
    return this;
  }

  /**
   * The number of members; above the capacity the cell is too crowded to act as one aggregate.
   */
  public double getLoad() {
    return getCount();
  }

  public double getCapacity() {
    return capacity;
  }

  public int getCount() {
    return getMembers().nodes.size();
  }

  public double getCenterX() {
    return getCount() == 0 ? 0 : sumX / getCount();
  }

  public double getCenterY() {
    return getCount() == 0 ? 0 : sumY / getCount();
  }

  public double getCenterZ() {
    return getCount() == 0 ? 0 : sumZ / getCount();
  }

  void add(Object node, double x, double y, double z) {
    if (getMembers().nodes.add(node)) {
      sumX += x;
      sumY += y;
      sumZ += z;
    }
  }

  void remove(Object node, double x, double y, double z) {
    if (getMembers().nodes.remove(node)) {
      sumX -= x;
      sumY -= y;
      sumZ -= z;
    }
  }

}
