package app.layout.force;

/**
 * Read-only view of a point with x, y and z; cross returns a MutableLayoutPoint.
 */
public interface LayoutPoint
{

  double dot(LayoutPoint ls1);

  MutableLayoutPoint cross(LayoutPoint ls1, MutableLayoutPoint ls2);

  double getLength();

  double getX();

  double getY();

  double getZ();

  double distanceTo(LayoutPoint lp);

  boolean isFixed();

  double angleTo(LayoutPoint npp);

  boolean isZero();

}
