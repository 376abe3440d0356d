/*
 * Draws a connector as a smooth curve through its link points. buildPath turns the source anchor,
 * the link points and the target anchor into integer knots, fits a natural cubic spline to the x
 * and y values separately, and flattens each span into twelve straight pieces. findSegment walks
 * that flattened path, counting the link points it passes, to map a click to a segment number, and
 * addPointAt uses that number to insert a new point. With no link points the connector is routed
 * and hit-tested as a straight one. The stream format is a version byte 0 followed by the
 * inherited data.
 */
package app.draw;

import app.io.FormatException;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SplineConnector extends Connector {
    /**
     * The number of straight pieces each spline span is flattened into. It sets both how smooth
     * the curve is and how many path elements findSegment walks.
     */
    private static final int SEGMENTS = 12;

    public SplineConnector() {
    }

    public SplineConnector(Connector source) {
        super(source);
    }

    public Connector createCopy(Connector source) {
        return new SplineConnector(source);
    }

    public Link insertPoint(double x, double y, Link ref, int side) {
        Link pt = new Link(this, x, y);
        linkPoint(pt, ref, side);
        return pt;
    }

    /**
     * Side 0 inserts pt before ref, and any other side inserts it after ref. Unlike the curved
     * connector, this has no first or last special case.
     */
    public void linkPoint(Link pt, Link ref, int side) {
        if (side == 0) {
            points.insertBefore(pt, points.findNode(ref));
        } else {
            points.insertAfter(pt, points.findNode(ref));
        }
        markDirty();
    }

    /**
     * A segment idx up to pointCount inserts before point idx - 1. The final span into the target
     * clamps to the last point and inserts after it. For example, with two points idx 3 inserts
     * after points.get(1). A miss returns null and adds nothing.
     */
    public Link addPointAt(double x, double y) {
        int idx = findSegment(x, y);
        if (idx > 0)
            return insertPoint(x, y, (Link) points.get(Math.min(idx, pointCount()) - 1), idx <= pointCount() ? 0 : 1);
        else
            return null;
    }

    public Link removePoint(Link point) {
        points.remove(point);
        markDirty();
        return point;
    }

    /**
     * The polyline is built in the current path, and then the path field is reassigned inside the
     * argument list. Java evaluates arguments left to right, so solve receives the filled polyline
     * first and the new empty path second, sized for pointCount() + 4 points.
     */
    protected byte buildPath(Point2D src, Point2D dest) {
        if (pointCount() == 0) {
            // when we have no anchors, we render as a straight line
            return RouteSolver.route(this, path, src, dest);
        }
        // The knots are the source anchor, each link point and the target anchor, in that order,
        // each truncated to int.
        int ctrlLength = pointCount()+2;
        int[] Xs = new int[ctrlLength];
        int[] Ys = new int[ctrlLength];

        Anchor2 box1 = getSourceBox();
        Anchor2 box2 = getTargetBox();

        Anchor off1 = getSourceOffsets();
        Anchor off2 = getTargetOffsets();

        int p = 0;
        Xs[p] = (int)off1.computeX(box1);
        Ys[p] = (int)off1.computeY(box1);
        ++p;
        PointCursor cursor = pointCursor();
        for ( ; ; ) {
            if ( !cursor.isValid() )
                break;
            Link bend = cursor.current();
            Xs[p]=(int)bend.getX();
            Ys[p]=(int)bend.getY();
            ++p;
            cursor.advance();
        }

        Xs[p]=(int)off2.computeX(box2);
        Ys[p]=(int)off2.computeY(box2);

        // Compute Coefficients and Create CubicSegments
        int n = ctrlLength - 1;
        CubicSegment[] X = computeSplineCoefficients(n, Xs);
        CubicSegment[] Y = computeSplineCoefficients(n, Ys);

        path.reset();
        int lastIndex = X.length;

        int first = 0;
        float x, y;

        // evaluate(0) returns the base term, so the curve starts exactly on the first knot.
        path.moveTo(X[first].evaluate(0.0f),
                Y[first].evaluate(0.0f));

        // Each span adds SEGMENTS lineTo calls. For example, one link point gives n = 2, so the
        // path is one moveTo plus 24 lines.
        for (first = 0; first < lastIndex; first++) {
            for (int i = 1; i <= SEGMENTS; i++) {
                float t = i/((float)SEGMENTS);
                x = X[first].evaluate(t);
                y = Y[first].evaluate(t);
                path.lineTo(x, y);
            }
        }

        // the polyline is handed over together with a fresh path that replaces it
        return RouteSolver.solve(this, path,
                path = new GeneralPath(GeneralPath.WIND_NON_ZERO, pointCount() + 4), src, dest);
    }

    /**
     * The current link point is the next one the walk expects to pass, and segCnt moves on by one
     * when a flattened piece passes within 5 units of it. The click is tested before the bend, so
     * a click near a link point counts for the segment that ends there. The shared scratch buffer
     * holds each element's end point, and an empty path returns 0.
     */
    public int findSegment(double x, double y) {
        if (pointCount() == 0)
            return super.findSegment(x, y);
        int segCnt = 1;
        if (isDirty())
            updatePath();
        PointCursor cursor = pointCursor();
        double bendX = cursor.current().getX();
        double bendY = cursor.current().getY();

        PathIterator iter = path.getPathIterator(null);
        if (iter.isDone())
            return 0;
        float[] seg = ScratchBuffers.get().coords;
        iter.currentSegment(seg);
        iter.next();
        float prevx = seg[0];
        float prevy = seg[1];
        while (!iter.isDone()) {
            iter.currentSegment(seg);

            double d = Line2D.ptSegDist(prevx, prevy, seg[0], seg[1], x, y);
            if (d < 5)
                return segCnt;
            d = Line2D.ptSegDist(prevx, prevy, seg[0], seg[1], bendX, bendY);
            if (d < 5 && cursor.isValid()) {
                ++segCnt;
                cursor.advance();
                if (cursor.isValid()) {
                    bendX = cursor.current().getX();
                    bendY = cursor.current().getY();
                }
            }
            iter.next();
            prevx = seg[0];
            prevy = seg[1];
        }
        return 0;
    }

    /**
     * This class adds no fields, so the stream is just version 0 and then the inherited data.
     */
    public void writeData(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0);
        super.writeData(oos);
    }

    public void readData(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        byte version = ois.readByte();
        switch (version) {
            case 0:
                super.readData(ois);
                break;
            default:
                throw new FormatException();
        }
    }

    /**
     * Solves the tridiagonal system below for the knot slopes D. knots needs n + 1 entries and n
     * must be at least 1. Each of the n segments yields knots[i] at t = 0 and knots[i + 1] at t
     * = 1. For knots 0 and 6: gamma = 0.5, 2/3; delta = 9, 6; D = 6, 6. That gives 0 + 6t, a
     * straight line.
     */
    private CubicSegment[] computeSplineCoefficients(int n, int[] knots) {
        float[] gamma = new float[n + 1];
        float[] delta = new float[n + 1];
        float[] D = new float[n + 1];
        int i;
        /*
           We solve the equation [2 1 ] [D[0]]   [3(x[1] - x[0]) ]
                               |1 4 1 | |D[1]|   |3(x[2] - x[0]) |
                               |  1 4 1| | . |  = |      .        |
                               |    ... | | . |   |      .        |
                               |     1 4 1| | . |   |3(x[n] - x[n-2])|
                               [       1 2] [D[n]]   [3(x[n] - x[n-1])]
     
           by using row operations to convert the matrix to upper triangular
           and then back sustitution.  The D[i] are the derivatives at the Knots.
        */
        gamma[0] = 1.0f / 2.0f;
        // Forward elimination: gamma[i] is the reciprocal of the pivot left in row i, using 4 on
        // the inner diagonal rows and 2 on the last row.
        for (i = 1; i < n; i++) {
            gamma[i] = 1 / (4 - gamma[i - 1]);
        }
        gamma[n] = 1 / (2 - gamma[n - 1]);
        // delta carries the eliminated right-hand side of each row, already scaled by that row's
        // gamma.
        delta[0] = 3 * (knots[1] - knots[0]) * gamma[0];
        for (i = 1; i < n; i++) {
            delta[i] = (3 * (knots[i + 1] - knots[i - 1]) - delta[i - 1]) * gamma[i];
        }
        delta[n] = (3 * (knots[n] - knots[n - 1]) - delta[n - 1]) * gamma[n];
        D[n] = delta[n];
        // Back substitution from the last row upward yields the slope at every knot.
        for (i = n - 1; i >= 0; i--) {
            D[i] = delta[i] - gamma[i] * D[i + 1];
        }        
        // These are Hermite coefficients: with knot values k0 and k1 and slopes D0 and D1, a + b +
        // c + d sums to k1, so consecutive spans meet at shared knots with equal slopes.
        CubicSegment[] c = new CubicSegment[n];
        for (i = 0; i < n; i++) {
            c[i] = new CubicSegment(
                    knots[i],                 // a[i]
                    D[i],                     // b[i]
                    3 * (knots[i + 1] - knots[i]) - 2 * D[i] - D[i + 1],  // c[i]
                    2 * (knots[i] - knots[i + 1]) + D[i] + D[i + 1]);     // d[i]
        }
        return c;
    }

    /**
     * One span of the spline, base + linear*t + quadratic*t^2 + cubic*t^3, for t from 0 to 1.
     */
    private static final class CubicSegment {
        float base;
        float linear;
        float quadratic;
        float cubic;

        public CubicSegment(float base, float linear, float quadratic, float cubic) {
            this.base = base;
            this.linear = linear;
            this.quadratic = quadratic;
            this.cubic = cubic;
        }

        /**
         * Horner's form evaluates the cubic with three multiplications and three additions.
         */
        public float evaluate(float mu) {
            return ((cubic * mu + quadratic) * mu + linear) * mu + base;
        }
    }

}
