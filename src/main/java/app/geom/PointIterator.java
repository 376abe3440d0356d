package app.geom;

/** A cursor over the points of a polyline, positioned on the first point when created. */
public interface PointIterator {
    /** Whether the cursor is on a point. */
    boolean isValid();

    void next();

    Point2 current();
}
