/*
 * Centres an edge's label halfway along the path of the connector it belongs to. The path is
 * flattened into straight pieces twice: the first pass adds up its length and the second walks
 * half that distance to find the point. Without an owner the centre is (0, 0). Both getCenterX and
 * getCenterY run the whole computation.
 */
package app.draw;

import java.awt.geom.PathIterator;

/**
 * Label of an edge realizer, centred on the middle of the edge's path.
 */
public class EdgeLabel extends LabelBase {
    private static final LabelBase.Factory FACTORY = new LabelBase.Factory();

    Connector owner;

    public EdgeLabel() {
    }

    public static LabelBase.Factory getFactory() {
        return FACTORY;
    }

    LabelBase.Factory factory() {
        return FACTORY;
    }

    double getCenterX() {
        return pathMiddle()[0];
    }

    double getCenterY() {
        return pathMiddle()[1];
    }

    /**
     * The point halfway along the owner's flattened path.
     */
    private double[] pathMiddle() {
        double[] result = new double[2];
        if (owner == null)
            return result;
        // owner.path is updated before either pass reads it, so both passes see the same current
        // path.
        owner.updatePath();
        double length = 0;
        double[] c = new double[6];
        double px = 0, py = 0;
        // Flatness 1.0 turns curves into line pieces. A SEG_MOVETO starts a subpath and adds no
        // length; every other piece adds its straight length from the previous point.
        for (PathIterator it = owner.path.getPathIterator(null, 1.0); !it.isDone(); it.next()) {
            if (it.currentSegment(c) != PathIterator.SEG_MOVETO)
                length += Math.hypot(c[0] - px, c[1] - py);
            px = c[0];
            py = c[1];
        }
        double half = length / 2;
        for (PathIterator it = owner.path.getPathIterator(null, 1.0); !it.isDone(); it.next()) {
            if (it.currentSegment(c) == PathIterator.SEG_MOVETO) {
                result[0] = c[0];
                result[1] = c[1];
            } else {
                double d = Math.hypot(c[0] - result[0], c[1] - result[1]);
                // Example: pieces of length 4 and 6 give half = 5; the first piece (4 < 5) leaves
                // half = 1, so the point lies 1/6 of the way along the second piece. The d > 0
                // test skips zero-length pieces, which would divide by zero.
                if (d >= half && d > 0) {
                    result[0] += (c[0] - result[0]) * half / d;
                    result[1] += (c[1] - result[1]) * half / d;
                    return result;
                }
                half -= d;
                result[0] = c[0];
                result[1] = c[1];
            }
        }
        // Reached only if the walk never reaches half, for instance on an empty path; result then
        // holds the last point visited.
        return result;
    }

    /**
     * A copy of the text, not yet owned.
     */
    EdgeLabel copy() {
        EdgeLabel label = new EdgeLabel();
        label.setText(getText());
        return label;
    }
}
