package app.geometry;

/**
 * Turns labels between the top-to-bottom frame a layout works in and the frame of its
 * orientation. Orientation 0 is top to bottom; orientation 1 mirrored at the diagonal is left to
 * right, where a layout point (x, y) is drawn at (y, x).
 */
public class OrientationUtil
{
    private final byte orientation;

    public OrientationUtil(byte orientation)
    {
        this.orientation = orientation;
    }

    /** Bit (1 << orientation) of the mask marks the orientation as mirrored. */
    public static boolean isMirrored(byte orientation, int mirrorMask)
    {
        return (mirrorMask & (1 << orientation)) != 0;
    }

    private boolean isTurned()
    {
        return orientation == 1 || orientation == 3;
    }

    /** Gives the label its size in the layout frame. */
    public void prepareLabel(Environment env, Label l, Direction d)
    {
        if (isTurned()) {
            l.setSize(l.getHeight(), l.getWidth());
        }
    }

    /** Turns the placed label back into the frame of the orientation. */
    public void commitLabel(Environment env, Label l)
    {
        if (isTurned()) {
            l.setSize(l.getHeight(), l.getWidth());
            l.setOffset(l.getOffsetY(), l.getOffsetX());
        }
    }
}
