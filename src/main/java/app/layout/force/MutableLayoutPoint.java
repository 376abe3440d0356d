package app.layout.force;

/**
 * A vector with x, y and z that can be changed in place. Forces add into it.
 */
public class MutableLayoutPoint implements LayoutPoint {

  private double x;

  private double y;

  private double z;

  public MutableLayoutPoint() {
  }

  public void set(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public void setX(double v) {
    this.x = v;
  }

  public void setY(double v) {
    this.y = v;
  }

  public void setZ(double v) {
    this.z = v;
  }

  public void add(double dx, double dy, double dz) {
    this.x += dx;
    this.y += dy;
    this.z += dz;
  }

  public void reset() {
    set(0, 0, 0);
  }

  /**
   * Scales the vector to length 1; the zero vector stays zero.
   */
  public void normalize() {
    double l = getLength();
    if (l != 0) {
      scale(1 / l);
    }
  }

  public void scale(double f) {
    this.x *= f;
    this.y *= f;
    this.z *= f;
  }

  public double dot(LayoutPoint p) {
    return x * p.getX() + y * p.getY() + z * p.getZ();
  }

  /**
   * Stores this × p in out and returns out.
   */
  public MutableLayoutPoint cross(LayoutPoint p, MutableLayoutPoint out) {
    double cx = y * p.getZ() - z * p.getY();
    double cy = z * p.getX() - x * p.getZ();
    double cz = x * p.getY() - y * p.getX();
    out.set(cx, cy, cz);
    return out;
  }

  public double getLength() {
    return Math.sqrt(x * x + y * y + z * z);
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getZ() {
    return z;
  }

  public double distanceTo(LayoutPoint p) {
    double dx = p.getX() - x;
    double dy = p.getY() - y;
    double dz = p.getZ() - z;
    return Math.sqrt(dx * dx + dy * dy + dz * dz);
  }

  public boolean isFixed() {
    return false;
  }

  /**
   * The angle between both vectors in radians; 0 if one of them is zero.
   */
  public double angleTo(LayoutPoint p) {
    double l = getLength() * p.getLength();
    if (l == 0) {
      return 0;
    }
    return Math.acos(Math.max(-1, Math.min(1, dot(p) / l)));
  }

  public boolean isZero() {
    return x == 0 && y == 0 && z == 0;
  }

}
