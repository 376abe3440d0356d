package app.draw;

import app.io.FormatException;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates a curved connection between two connection points.
 *
 * <p>The curve is a quadratic Bezier whose control point is offset from the
 * middle of the connection line. The sign of the height selects the side of
 * the line the curve bends to.
 */
public class CurvedConnector
    extends Connector
{
    /**
     * End points of the connection, cached by updateGeometry.
     */
    private float startX;

    private float startY;

    private float endX;

    private float endY;

    private float ratio;

    private float height;

    private float midX;

    private float midY;

    /**
     * End minus start; midX and midY hold the centre of the line.
     */
    private float deltaX;

    private float deltaY;

    /**
     * Offset of the handle from the centre, perpendicular to the line.
     */
    private float offsetY;

    private float offsetX;

    /**
     * Bezier control point, one more offset beyond the handle, so the curve passes through the
     * handle at its middle. Example: start (0,0), end (100,0) and ratio 1 give offset (0,-25),
     * handle (50,-25), control (50,-50) and curve midpoint (50,-25).
     */
    private float controlX;

    private float controlY;

    /**
     * Values other than the two MODE constants leave the offsets unchanged in updateGeometry.
     */
    private byte mode;

    Link controlPoint;

    /**
     * Indicates that the path is based on a fixed curve height, which is the
     * distance of the handle from the center of the connection line.
     */
    public static final byte MODE_FIXED_HEIGHT = 0;

    /**
     * Indicates that the path is based on a fixed curve ratio, the ratio is the
     * height relative to the length of the line.
     */
    public static final byte MODE_FIXED_RATIO = 1;

    /**
     * Creates a default arc with mode set to {@link #MODE_FIXED_RATIO}.
     */
    public CurvedConnector()
    {
        this(MODE_FIXED_RATIO);
    }

    /**
     * Creates a default arc with unconnected source and targets.
     *
     * @param mode either {@link #MODE_FIXED_RATIO} or {@link #MODE_FIXED_HEIGHT}
     */
    public CurvedConnector(byte mode)
    {
        // reset forces fixed ratio mode, so the argument must be stored after it.
        reset();
        this.mode = mode;
    }

    public void clearState() {}

    /**
     * Geometry is copied only when the source has one point; otherwise the handle starts at the
     * origin until updateGeometry runs. A source that is not curved gets the defaults from reset.
     */
    public CurvedConnector(Connector source)
    {
        super(source);

        if (source instanceof CurvedConnector)
        {
            CurvedConnector curvedPath = (CurvedConnector) source;

            this.mode = curvedPath.getMode();
            this.ratio = curvedPath.getRatio();
            this.height = curvedPath.getHeight();

            if (curvedPath.pointCount() != 1)
            {
                this.controlPoint = new Link(this, 0, 0);
            }
            else
            {
                this.controlPoint = new Link(
                    this,
                    curvedPath.controlPoint.getX(), curvedPath.controlPoint.getY());

                this.startX = curvedPath.startX;
                this.endX = curvedPath.endX;
                this.startY = curvedPath.startY;
                this.endY = curvedPath.endY;
                this.midX = curvedPath.midX;
                this.midY = curvedPath.midY;
                this.deltaX = curvedPath.deltaX;
                this.deltaY = curvedPath.deltaY;
                this.offsetX = curvedPath.offsetX;
                this.offsetY = curvedPath.offsetY;
                this.controlX = curvedPath.controlX;
                this.controlY = curvedPath.controlY;
            }

            // The handle list ends up holding only the control point.
            this.handles.clear();
            this.handles.add(controlPoint);
        }
        else
        {
            reset();
        }
    }

    public Connector copy(Connector source)
    {
        return new CurvedConnector(source);
    }

    /**
     * Defaults are ratio 1, height 30, fixed ratio mode and a single control point at the origin.
     */
    private void reset()
    {
        ratio = 1.0F;
        height = 30.0F;
        controlPoint = new Link(this, 0, 0);
        handles.clear();
        handles.add(controlPoint);
        mode = MODE_FIXED_RATIO;
    }

    /**
     * Recomputes so the value that is not fixed follows the new mode. An unchanged mode sends no
     * notification.
     */
    public void setMode(byte mode)
    {
        if (this.mode != mode)
        {
            this.mode = mode;
            updateGeometry();
            notifyChanged();
        }
    }

    public byte getMode()
    {
        return mode;
    }

    public float getRatio()
    {
        return this.ratio;
    }

    /**
     * Modifies the ratio for this arc and notifies listeners.
     */
    public void setRatio(float ratio)
    {
        // The geometry is not recomputed here; the ratio takes effect on the next updateGeometry,
        // and only in fixed ratio mode.
        this.ratio = ratio;
        notifyChanged();
    }

    /**
     * Sets the desired height of the arc and notifies listeners.
     */
    public void setHeight(float height)
    {
        // Used only in fixed height mode; in fixed ratio mode updateGeometry overwrites it.
        this.height = height;
        notifyChanged();
    }

    public float getHeight()
    {
        return this.height;
    }

    /**
     * The one control point is fixed, so no handle is created, found, connected or removed.
     */
    public Link createHandle(double x, double y, Link ref, int side)
    {
        return null;
    }

    public void connect(Link bend, Link ref, int side)
    {
    }

    public Link findHandleAt(double x, double y)
    {
        return null;
    }

    public Link removeHandle(Link bend)
    {
        return null;
    }

    public int getHandleCount()
    {
        return 1;
    }

    public int getFixedCount()
    {
        return 1;
    }

    /**
     * The handle moves to x and y; when it is active, the distance of the control point (the one
     * handle) from the line becomes the new ratio or height.
     */
    public void moveHandle(Link handle, double x, double y)
    {
        super.moveHandle(handle, x, y);
        if (!handle.isActive())
        {
            return;
        }

        /* do nothing if either end node is free */
        if (getEndNode().isFree() || getStartNode().isFree()) return;

        /* compute new curve height */
        double distance = Line2D.ptLineDist(
                startX, startY, endX, endY,
                this.controlPoint.getX(), this.controlPoint.getY());

        // NaN when start and end coincide, so the distance from the start point is used instead.
        if (Double.isNaN(distance))
        {
            distance = (float) Math.sqrt(
                (startX - this.controlPoint.getX()) *
                (startX - this.controlPoint.getX()) +
                (startY - this.controlPoint.getY()) *
                (startY - this.controlPoint.getY()));
        }

        // Side of the line: -1 or 1, and 0 when the handle lies on it.
        int ccw = Line2D.relativeCCW(startX, startY, endX, endY,
                this.controlPoint.getX(), this.controlPoint.getY());

        double ptDistance2 = (float) Math.sqrt(deltaX * deltaX + deltaY *
                                               deltaY);

        switch (mode)
        {
            case MODE_FIXED_HEIGHT:
                /* fix the height and not the ratio */
                if (ccw != 0)
                {
                    // Signed by side; a handle on the line gives a positive height.
                    height = ccw * (float) distance;
                }
                else
                {
                    height = (float) distance;
                }

                updateGeometry();
                break;

            case MODE_FIXED_RATIO:
                /* fix the ratio and not the height */
                if (ptDistance2 > 0)
                {
                    // Inverse of updateGeometry: a handle 25 away from a line of length 100 gives
                    // ratio 1. On the line the ratio becomes 0, and a zero-length line keeps the
                    // old ratio.
                    ratio = (ccw * (float) (4 * distance / ptDistance2));
                }

                updateGeometry();
                break;

            default:
                updateGeometry();
        }
    }

    /**
     * Does nothing until the span has a value.
     */
    private void updateGeometry()
    {
        if (getEdge() == null || getEdge().getGraph() == null) return;

        Anchor2 a = getStartNode();
        Anchor2 b = getEndNode();
        Anchor s = getStartAnchor();
        Anchor e = getEndAnchor();

        /* compute connection points */
        startX = (float) s.computeX(a);
        startY = (float) s.computeY(a);
        endX = (float) e.computeX(b);
        endY = (float) e.computeY(b);
        deltaX = endX - startX;
        deltaY = endY - startY;
        midX = startX + deltaX / 2.0F;
        midY = startY + deltaY / 2.0F;

        switch (mode)
        {
            case MODE_FIXED_RATIO:

                /* offset of the handle from the middle of the line */
                offsetX = deltaY * ratio / 4.0F;
                offsetY = -deltaX * ratio / 4.0F;

                /* reset the new height of the arc */
                height = (float) Math.sqrt(offsetX * offsetX + offsetY *
                                           offsetY);

                /* flip the height of the arc */
                if (ratio < 0)
                {
                    height = -height;
                }

                break;

            case MODE_FIXED_HEIGHT:
                /* reset the internal ratio of the arc */
                double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                if (distance > 0)
                {
                    // height over length makes the offset exactly the height. The ratio is then
                    // stored times 4, the scale fixed ratio mode uses. Example: height 30 on
                    // length 100 gives ratio 1.2.
                    ratio = (float) (height / distance);
                    offsetX = deltaY * ratio;
                    offsetY = -deltaX * ratio;
                    ratio *= 4.0F;
                }
                else
                {
                    /* zero-length line, make it straight */
                    offsetX = offsetY = 0;
                }
                break;
        }

        this.controlPoint.x = midX + offsetX;
        this.controlPoint.y = midY + offsetY;
        this.controlX = (float) (this.controlPoint.getX() + offsetX);
        this.controlY = (float) (this.controlPoint.getY() + offsetY);
    }

    protected byte routeBetween(Point2D source, Point2D target)
    {
        updateGeometry();

        // Flattened with tolerance 1.0; the first segment is the moveTo at the start point.
        GeneralPath tempPath = new GeneralPath(GeneralPath.WIND_NON_ZERO, 5);
        tempPath.moveTo(startX, startY);
        tempPath.quadTo(controlX, controlY, endX, endY);

        PathIterator it = tempPath.getPathIterator(null, 1.0);
        float[] coords = ScratchBuffers.get().coords;
        it.currentSegment(coords);
        it.next();

        // The path field is refilled here and then replaced by a fresh path in the solver call.
        // Arguments evaluate left to right, so the solver receives the filled path first and the
        // fresh one second.
        path.reset();
        path.moveTo(coords[0], coords[1]);

        while (!it.isDone())
        {
            it.currentSegment(coords);
            it.next();
            path.lineTo(coords[0], coords[1]);
        }

        /* the flattened curve is handed over together with a fresh path */
        return RouteSolver.solve(this, path,
            path = new GeneralPath(GeneralPath.WIND_NON_ZERO, pointCount() + 4),
            source, target);
    }

    /**
     * A new map is built on each call, keyed by Byte mode.
     */
    public static Map getModeNames()
    {
        // values are Byte's, names are Strings.
        Map retval = new HashMap(5);
        retval.put(new Byte(MODE_FIXED_RATIO), "Fixed Ratio");
        retval.put(new Byte(MODE_FIXED_HEIGHT), "Fixed Height");

        return retval;
    }

    /**
     * Version byte 1, then the parent state, mode, ratio and height; readState reads them in this
     * order.
     */
    public void writeState(ObjectOutputStream out)
        throws IOException
    {
        out.writeByte(1);
        super.writeState(out);
        out.writeByte(mode);
        out.writeFloat(this.ratio);
        out.writeFloat(this.height);
    }

    public void readState(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        int streamVersion = in.readByte();
        switch (streamVersion)
        {
            // Version 0 carries one extra byte before the parent state, which is read and dropped.
            // Unknown versions throw FormatException.
            case 0:
                in.readByte();

                // fall thru
            case 1:
                super.readState(in);
                byte mode = in.readByte();
                this.ratio = in.readFloat();
                this.height = in.readFloat();
                // Applied after ratio and height, so setMode recomputes from the read values.
                // updateGeometry below runs even if the mode was unchanged.
                setMode(mode);
                break;
            default:
                throw new FormatException();
        }

        updateGeometry();
        notifyChanged();
    }
}
