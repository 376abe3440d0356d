package app.geom;

/** An immutable vector in the plane. */
public class VectorD {
    private final double dx;
    private final double dy;

    /** The vector that leads from <code>from</code> to <code>to</code>. */
    public VectorD(Point2 to, Point2 from) {
        this.dx = to.x - from.x;
        this.dy = to.y - from.y;
    }

    public double getX() {
        return dx;
    }

    public double getY() {
        return dy;
    }

    public double length() {
        return Math.hypot(dx, dy);
    }

    @Override
    public String toString() {
        return "[" + dx + ", " + dy + "]";
    }
}
