/*
 * Read-only view of a 3D point or vector: coordinates, length, distance, angle, dot and cross
 * products, and a fixed flag; cross writes into a caller-supplied point.
 */
package app.layout.force;

public interface LayoutPoint
{

  double dot(LayoutPoint p);

  MutableLayoutPoint cross(LayoutPoint p, MutableLayoutPoint out);

  double getLength();

  double getX();

  double getY();

  double getZ();

  double distanceTo(LayoutPoint p);

  boolean isFixed();

  double angleTo(LayoutPoint p);

  boolean isZero();

}
