package app.geometry;

/**
 * Where an edge label sits: along the edge (middle, at or near the source, at or near the
 * target), beside it (on the edge, left or right, at a distance) and whether it is fixed.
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
    public boolean E()
    {
        return isFixed();
    }

    /** A label bound to one end of the edge pins the node at that end. */
    public boolean F()
    {
        return atSource() || atTarget();
    }
}
