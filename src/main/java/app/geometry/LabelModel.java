package app.geometry;

import app.layout.NodeLabel;

/**
 * Where an edge label sits: along the edge (middle, at or near the source, at or near the
 * target), beside it (on the edge, left or right, at a distance) and whether it is fixed. The
 * default model centres the label on the middle of the edge path, shifted by an offset (an
 * app.geom.Point2 parameter).
 */
public class LabelModel
{
    public static final byte MIDDLE = 0;
    public static final byte AT_SOURCE = 1;
    public static final byte NEAR_SOURCE = 2;
    public static final byte AT_TARGET = 3;
    public static final byte NEAR_TARGET = 4;

    public static final byte ON_EDGE = 0;
    public static final byte LEFT = 1;
    public static final byte RIGHT = 2;

    private final byte along;
    private final byte side;
    private final double distance;
    private final boolean fixed;

    public LabelModel()
    {
        this(MIDDLE, ON_EDGE, 0, false);
    }

    public LabelModel(byte along, byte side, double distance, boolean fixed)
    {
        this.along = along;
        this.side = side;
        this.distance = distance;
        this.fixed = fixed;
    }

    public boolean atSource()
    {
        return along == AT_SOURCE;
    }

    public boolean nearSource()
    {
        return along == NEAR_SOURCE;
    }

    public boolean atTarget()
    {
        return along == AT_TARGET;
    }

    public boolean nearTarget()
    {
        return along == NEAR_TARGET;
    }

    public boolean isCentered()
    {
        return side == ON_EDGE;
    }

    public boolean isLeftOfEdge()
    {
        return side == LEFT;
    }

    public boolean isRightOfEdge()
    {
        return side == RIGHT;
    }

    public double getDistance()
    {
        return distance;
    }

    public boolean isFixed()
    {
        return fixed;
    }

    /** Sides the label may take: bit 1 left, bit 2 right; a label on the edge allows both. */
    public byte getAllowedSides()
    {
        return side == ON_EDGE ? (byte) 3 : side;
    }

    /** A fixed label pins the node it belongs to. */
    public boolean pinsNode()
    {
        return isFixed();
    }

    /** A label bound to one end of the edge pins the node at that end. */
    public boolean pinsEndNode()
    {
        return atSource() || atTarget();
    }

    public NodeLabel.Placement layout(Orientation orientation, EdgePath edgeLayout, Point2 sourceBox, Point2 targetBox, Object param) {
        int n = edgeLayout.pointCount();
        double[] xs = new double[n + 2];
        double[] ys = new double[n + 2];
        xs[0] = sourceBox.getX() + sourceBox.getWidth() / 2.0D + edgeLayout.getSourcePoint().getX();
        ys[0] = sourceBox.getY() + sourceBox.getHeight() / 2.0D + edgeLayout.getSourcePoint().getY();
        for(int i = 0; i < n; i++) {
            xs[i + 1] = edgeLayout.getPoint(i).getX();
            ys[i + 1] = edgeLayout.getPoint(i).getY();
        }
        xs[n + 1] = targetBox.getX() + targetBox.getWidth() / 2.0D + edgeLayout.getTargetPoint().getX();
        ys[n + 1] = targetBox.getY() + targetBox.getHeight() / 2.0D + edgeLayout.getTargetPoint().getY();
        double length = 0.0D;
        for(int i = 0; i <= n; i++) {
            length += Math.hypot(xs[i + 1] - xs[i], ys[i + 1] - ys[i]);
        }
        // walk to half the length
        double rest = length / 2.0D;
        double cx = xs[0];
        double cy = ys[0];
        for(int i = 0; i <= n; i++) {
            double leg = Math.hypot(xs[i + 1] - xs[i], ys[i + 1] - ys[i]);
            if(leg >= rest && leg > 0.0D) {
                cx = xs[i] + (xs[i + 1] - xs[i]) * rest / leg;
                cy = ys[i] + (ys[i + 1] - ys[i]) * rest / leg;
                break;
            }
            rest -= leg;
        }
        app.geom.Point2 offset = (app.geom.Point2)param;
        double w = orientation.getWidth();
        double h = orientation.getHeight();
        return new NodeLabel.Placement(new Bounds(cx + offset.getX() - w / 2.0D, cy + offset.getY() - h / 2.0D, w, h));
    }
}
