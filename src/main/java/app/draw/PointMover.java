package app.draw;

import app.geom.Point2;
import java.awt.geom.Point2D;

/**
 * Constraint that EdgeEditor.snap applies to the dragged point.
 */
public abstract class PointMover {
    private final double tolerance;

    /** A mover applied while the dragged point is within tolerance of the press point. */
    public PointMover(double tolerance) {
        this.tolerance = tolerance;
    }

    double getTolerance() {
        return tolerance;
    }

    public abstract boolean isValidMove(Point2 from, Point2 to, byte directions);

    /**
     * Adjusts point in place; returns the axes it fixed (bit 1 x, bit 2 y).
     */
    public abstract byte move(Point2 anchor, Point2D.Double point, byte directions);
}
