package app.draw;

import java.awt.geom.Point2D;

/**
 * Edge realizer drawing a smooth curve through the bends; the straightness (0 curved .. 1
 * straight) scales the tangents at the bends.
 */
public class QuadCurveLine extends Connector {
    private double straightness = 0.1;

    public QuadCurveLine() {
    }

    public QuadCurveLine(Connector source) {
        super(source);
        if (source instanceof QuadCurveLine)
            straightness = ((QuadCurveLine) source).straightness;
    }

    public Connector createCopy(Connector source) {
        return new QuadCurveLine(source);
    }

    public void setStraightness(double straightness) {
        this.straightness = straightness;
        markDirty();
    }

    public double getStraightness() {
        return straightness;
    }

    protected byte buildPath(Point2D source, Point2D target) {
        return RouteSolver.solve(this, path, source, target, 1 - straightness);
    }
}
