/*
 * Edge realizer that keeps one extra setting, the straightness, turns it into the tangent ratio
 * for RouteSolver.solve whenever the path is built, and saves it after the inherited state behind
 * a version byte.
 */
package app.draw;

import app.io.FormatException;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Edge realizer drawing a smooth curve through the bends; the straightness (0 curved .. 1
 * straight) scales the tangents at the bends.
 */
public class QuadCurveLine extends Connector {
    private double straightness = 0.1;

    public QuadCurveLine() {
    }

    /**
     * Copies the straightness only from another curve line; any other connector leaves the default
     * 0.1.
     */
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
        // Straightness 0.1 gives ratio 0.9; at 1 the ratio is 0, the tangents vanish and each
        // piece becomes a straight segment between the bends.
        return RouteSolver.solve(this, path, source, target, 1 - straightness);
    }

    /** Version 1, the inherited state, then the straightness. */
    public void writeState(ObjectOutputStream out) throws IOException {
        out.writeByte(1);
        super.writeState(out);
        out.writeDouble(straightness);
    }

    public void readState(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Reads in the order writeState writes; any version byte but 1 is rejected, and
        // setStraightness marks the path dirty so it is rebuilt.
        if (in.readByte() != 1)
            throw new FormatException();
        super.readState(in);
        setStraightness(in.readDouble());
    }
}
