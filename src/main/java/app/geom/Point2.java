/*
 * Immutable point with value equality, plus static helpers for the Euclidean distance between
 * coordinates or between points.
 */
package app.geom;

/** An immutable point in the plane. */
public class Point2 {
    public static final Point2 ORIGIN = new Point2(0.0, 0.0);

    public final double x;
    public final double y;

    public Point2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public static double distance(double x1, double y1, double x2, double y2) {
        // Math.hypot avoids overflow of the squares: (0, 0) to (3, 4) gives 5.
        return Math.hypot(x2 - x1, y2 - y1);
    }

    public static double distanceBetween(Point2 a, Point2 b) {
        return distance(a.x, a.y, b.x, b.y);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Point2)) {
            return false;
        }
        Point2 p = (Point2) o;
        // Double.compare makes NaN equal NaN and 0.0 differ from -0.0, in step with hashCode, so
        // points work as hash keys.
        return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(x) + Double.hashCode(y);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
