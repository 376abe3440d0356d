package app.geometry;

/** A point as the layout graph hands it out. */
public class Point2D extends app.geom.Point2 {
    public Point2D(double x, double y) {
        super(x, y);
    }
}
