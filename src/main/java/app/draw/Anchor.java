package app.draw;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import app.geom.Point2;
import app.io.FormatException;

/**
 * End point of a connector, given as offset from the center of the node
 * it is attached to.
 */
public class Anchor
{
    protected Connector owner;
    protected double x, y;

    public Anchor()
    {
        this(0, 0);
    }

    public Anchor(final double x, final double y)
    {
        this.x = x;
        this.y = y;
    }

    public Anchor(final Anchor port)
    {
        this(port.x, port.y);
    }

    /**
     * @return A copy of this anchor.
     */
    public Anchor copy()
    {
        return new Anchor(x, y);
    }

    /**
     * Rotate the anchor's offset by 90 degrees.
     *
     * @return A new anchor with the rotated relative location.
     */
    public Anchor rotate()
    {
        return new Anchor(getY(), -getX());
    }

    /**
     * internal assignment
     */
    void setOwner(final Connector connector)
    {
        owner = connector;
    }

    public Connector getOwner()
    {
        return owner;
    }


    public boolean isHit(final Anchor2 component,
                         final double p1x, final double p1y,
                         final double p2x, final double p2y,
                         final Point2D result)
    {
        return component.findIntersection(p1x, p1y, p2x, p2y, result);
    }

    /**
     * paint a handle
     */
    public void paintHandle(final Graphics2D g, final Anchor2 component)
    {
        if (Connector.shouldPaintPorts(owner, g)) {
            final Rectangle2D.Double handle = ScratchBuffers.get().rectangle;
            handle.height = handle.width = 6;
            handle.x = computeX(component) - 3;
            handle.y = computeY(component) - 3;
            g.setColor(Color.black);
            g.fill(handle);
        }
    }

    /**
     * notify the owner that the anchor changed
     */
    protected void notifyChanged()
    {
        if (owner != null)
            owner.markDirty();
    }

    /**
     * Determine if the point lies on this port's handle.
     */
    public boolean containsPoint(final double x, final double y)
    {
        if (owner.isSelected()) {
            final Anchor2 node = (owner.getSourcePort() == this) ?
                    (Anchor2.FLAG == 0 ? owner.getSourceNode() : owner.getTargetNode()) : owner.getTargetNode();
            
            final double px = computeX(node);
            final double py = computeY(node);
            
            return ((px - 3 <= x) &&
                    (px + 3 >= x) &&
                    (py - 3 <= y) &&
                    (py + 3 >= y));
        }
        else
            return false;
    }

    /**
     * Absolute location of the anchor at the node it belongs to.
     */
    Point2 getAnchorPoint()
    {
        final Anchor2 node = (owner.getSourcePort() == this) ?
            (Anchor2.FLAG == 0 ? owner.getSourceNode() : owner.getTargetNode()) : owner.getTargetNode();

        return new Point2(computeX(node), computeY(node));
    }

    /**
     * This method is called to let the receiver extend the bounds.
     *
     * @param r the bounds rectangle to be extended to include the <tt>Anchor</tt>.
     * @param component the component to which the <tt>Anchor</tt> is attached.
     */
    public void extendBounds(final Rectangle2D r, final Anchor2 component)
    {
        final double x1 = computeX(component);
        final double y1 = computeY(component);
        r.add(x1, y1);
    }

    public double getX()
    {
        return this.x;
    }

    public double getY()
    {
        return this.y;
    }

    /**
     * Absolute x coordinate of the anchor at the given node.
     */
    public double computeX(final Anchor2 component)
    {
        return this.x + component.getCenterX();
    }

    public double computeY(final Anchor2 component)
    {
        return this.y + component.getCenterY();
    }

    public void setX(final double x)
    {
        notifyChanged();
        this.x = x;
    }

    public void setY(final double y)
    {
        notifyChanged();
        this.y = y;
    }

    public void setLocation(final double x, final double y)
    {
        notifyChanged();
        this.x = x;
        this.y = y;
    }

    /**
     * Writes the format tag <tt>1</tt> followed by the offsets as floats.
     */
    public void writeState(final ObjectOutputStream out)
        throws IOException
    {
        out.writeByte(0x01);
        out.writeFloat((float) x);
        out.writeFloat((float) y);
    }

    /**
     * Reads the offsets.  Tag <tt>0</tt> is followed by an extra byte,
     * which is skipped.
     */
    public void readState(final ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        switch (in.readByte()) {
        case 0x00:
            // extra byte, ignored
            in.readByte();
            x = in.readFloat();
            y = in.readFloat();
            break;
            
        case 0x01:
            x = in.readFloat();
            y = in.readFloat();
            break;
            
        default:
            throw new FormatException();
        }
    }

    /**
     * return a String representation
     */
    public String toString()
    {
        return "Port: (" + getX() + ',' + getY() + ')';
    }
}
