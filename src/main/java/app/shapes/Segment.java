package app.shapes;

import app.geometry.Bounds;

/** A straight line segment. */
public interface Segment {
    /** The smallest box that holds both ends. */
    Bounds getBounds();

    /** Whether the segment touches the given rectangle (its border included). */
    boolean intersects(Bounds r);
}
