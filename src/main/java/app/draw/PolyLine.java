/*
 * Models an edge path as straight segments running from the start anchor point, through each
 * handle in list order, to the end anchor point, with editing of that handle list. findHandleAt
 * uses findSegmentIndex to find the segment under a point, then inserts a new handle there through
 * createHandle and connect; connect and removeHandle both notify listeners. Bounds and rectangle
 * tests add handle and anchor points to the superclass results, and routing is handed to
 * RouteSolver. The stored state is a version byte followed by the superclass state.
 */
package app.draw;

import app.graph.ChainNode;
import app.io.FormatException;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * PolyLine is a path made of straight segments through its handles between
 * the source and target nodes.
 *
 *
 */
public class PolyLine
    extends Connector
{
    /**
     * Ratio handed to the route solver when the path has handles.
     */
    private static final double ROUTE_RATIO = 0.75;

    /**
     * Creates a path with default values.
     */
    public PolyLine()
    {
    }

    public PolyLine(Connector source)
    {
        super(source);
    }

    public Connector copy(Connector source)
    {
        return new PolyLine(source);
    }

    /**
     * Side 0 puts the handle before ref; any other value puts it after.
     */
    public Link createHandle(double x, double y, Link ref, int side)
    {
        Link handle = new Link(this, x, y);
        connect(handle, ref, side);
        return handle;
    }

    public void connect(Link handle, Link ref, int side)
    {
        if (side == 0)
        {
            // The new handle takes ref's position in the list, which pushes ref one place later.
            handles.insertBefore(handle, handles.indexOf(ref));
        }
        else
        {
            handles.insertAfter(handle, handles.indexOf(ref));
        }

        notifyChanged();
    }

    public Link findHandleAt(double x, double y)
    {
        int index = findSegmentIndex(x, y);
        if (index >= 0)
        {
            // This inserts a new handle instead of only looking one up. Segment i ends at handle
            // i, so an index below pointCount() inserts before that handle, and a larger index
            // takes the last handle and inserts after it. With pointCount() 2, index 0 goes before
            // handle 0 and index 2 goes after handle 1.
            return createHandle(x, y, (Link) handles.get(Math.min(index, pointCount() - 1)), index < pointCount() ? 0 : 1);
        }

        return null;
    }

    public Link removeHandle(Link handle)
    {
        handles.remove(handle);
        notifyChanged();
        // The argument is returned as given, whether or not it was in the list.
        return handle;
    }

    public boolean containsPoint(double x, double y)
    {
        if (!hasHandles()) return super.containsPoint(x, y);
        // With handles present, a hit means lying within 5 units of some segment, so the
        // superclass test is not used.
        return findSegmentIndex(x, y) >= 0;
    }

    /**
     * Returns the index of the first path segment closer than 5 units to a
     * point, or -1 if there is none.
     */
    private int findSegmentIndex(double x, double y)
    {
        // Each segment runs from the previous point to the current handle; the first one starts at
        // the start anchor's computed point.
        double x1 = getStartAnchor().computeX(getStartNode());
        double y1 = getStartAnchor().computeY(getStartNode());

        int result = 0;
        int sign = 0;
        for (ChainNode it = handles.head(); it != null;
             it = it.getNext(), result++)
        {
            Link handle = (Link) it.getValue();
            double x2 = handle.getX();
            double y2 = handle.getY();

            double dist = Line2D.ptSegDist(
                x1, y1, x2, y2, x, y);

            // Only a distance strictly below 5 counts as a hit; exactly 5 is not a hit.
            sign = (dist < 5.0) ? -1 :
                   (dist == 5.0) ? 0 : 1;

            if (sign < 0) return result;

            x1 = x2;
            y1 = y2;
        }

        /* finally test for the end segment */
        double dist = Line2D.ptSegDist(x1, y1,
                                       getEndAnchor().computeX(getEndNode()),
                                       getEndAnchor().computeY(getEndNode()),
                                       x, y);

        sign = (dist < 5.0) ? -1 :
               (dist == 5.0) ? 0 : 1;

        // The end segment gets an index one past the last handle. With start (0,0), one handle
        // (10,0) and end (10,10), the point (5,3) is 3 units from segment 0 and returns 0. The
        // point (12,5) is about 5.39 units from segment 0 and 2 units from the end segment, so it
        // returns 1.
        return (sign < 0) ? result : -1;
    }

    /**
     * Without handles the route is straight; with handles the solver gets ROUTE_RATIO.
     */
    protected byte routeBetween(Point2D source, Point2D target)
    {
        if (pointCount() == 0)
        {
            return RouteSolver.route(this, path, source, target);
        }

        // Any handle at all sends routing to solve with ROUTE_RATIO; otherwise route is used.
        return RouteSolver.solve(
            this, path, source, target, ROUTE_RATIO);
    }

    public void expandBounds(Rectangle2D bounds)
    {
        super.expandBounds(bounds);

        // With hasHandles true, every handle and both anchor points are added; otherwise only
        // active handles are added.
        if (hasHandles())
        {
            for (ChainNode it = handles.head(); it != null; it = it.getNext())
            {
                Link handle = (Link) it.getValue();
                bounds.add(handle.getX(), handle.getY());
            }

            Anchor2 a = getStartNode();
            Anchor s = getStartAnchor();
            bounds.add(s.computeX(a), s.computeY(a));

            Anchor2 b = getEndNode();
            Anchor e = getEndAnchor();
            bounds.add(e.computeX(b), e.computeY(b));

            return;
        }

        for (ChainNode it = handles.head(); it != null; it = it.getNext())
        {
            Link handle = (Link) it.getValue();
            if (handle.isActive())
            {
                bounds.add(handle.getX(), handle.getY());
            }
        }
    }

    public boolean intersectsRect(Rectangle2D rect)
    {
        // Only points are tested here: handles, plus both anchor points when hasHandles is true. A
        // segment that crosses rect between points counts only if super.intersectsRect reports it.
        if (!super.intersectsRect(rect))
        {
            if (hasHandles())
            {
                for (ChainNode it = handles.head(); it != null;
                     it = it.getNext())
                {
                    Link handle = (Link) it.getValue();
                    if (rect.contains(handle.getX(), handle.getY())) return true;
                }

                Anchor2 a = getStartNode();
                Anchor s = getStartAnchor();
                if (rect.contains(s.computeX(a), s.computeY(a))) return true;

                Anchor2 b = getEndNode();
                Anchor e = getEndAnchor();
                if (rect.contains(e.computeX(b), e.computeY(b))) return true;
            }
            else
            {
                for (ChainNode it = handles.head(); it != null;
                     it = it.getNext())
                {
                    Link handle = (Link) it.getValue();

                    if (handle.isActive() && rect.contains(handle.getX(), handle.getY()))
                        return true;
                }
            }

            return false;
        }

        return true;
    }

    protected void drawSelection(Graphics2D g)
    {
        // Handles are painted first, so the superclass selection drawing goes on top of them.
        super.drawHandles(g);
        super.drawSelection(g);
    }

    public void writeState(ObjectOutputStream out)
        throws IOException
    {
        // readState reads this version byte before the superclass state, so both methods must keep
        // the same order.
        out.writeByte(0);
        super.writeState(out);
    }

    public void readState(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        int streamVersion = in.readByte();
        switch (streamVersion)
        {
            case 0:
                super.readState(in);
                break;

            default:
                // Any version byte other than 0 is rejected, and the superclass state is not read.
                throw new FormatException();
        }
    }
}
