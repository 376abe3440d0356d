/*
 * Shows an anchor as an icon at the connector's end point. isHit pushes the end point outward by
 * the icon size and keeps half that shift in ox and oy. paintHandle and containsPoint subtract
 * this shift, so the icon sits between the node border and the moved end point. Offsets therefore
 * only take effect after an isHit call. writeState and readState wrap the base anchor format in
 * their own tag, followed by an optional serialized icon.
 */
package app.draw;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.Icon;

import app.io.FormatException;

public class IconAnchor extends Anchor 
{
    /**
     * With no icon, the size methods report 1 by 1 and paintHandle falls back to the plain square
     * handle.
     */
    Icon icon = null;
    // offset of the icon from the end point
    float ox, oy;
    
    public IconAnchor()
    {
    }

    public IconAnchor(final Icon icon)
    {
        this.icon = icon;
    }

    /**
     * Takes the offsets, and the icon only when the source is an IconAnchor; ox and oy start at
     * zero.
     */
    public IconAnchor(final Anchor port)
    {
        super(port);

        if (port instanceof IconAnchor)
            this.icon = ((IconAnchor)port).icon;
    }

    public Anchor copy()
    {
        return new IconAnchor(this);
    }

    public void setIcon(final Icon icon)
    {
        this.icon = icon;
        // Marks the owning connector dirty after the icon is replaced; does nothing while no owner
        // is set.
        notifyChanged();
    }

    public Icon getIcon()
    {
        return this.icon;
    }

    /**
     * This method is called to let the receiver extend the bounds.
     *
     * @param r the bounds rectangle to be extended to include the <tt>Anchor</tt>.
     * @param component the component to which the <tt>Anchor</tt> is attached.
     */
    public void extendBounds(final Rectangle2D r, final Anchor2 component)
    {
        final double width = iconWidth();
        final double height = iconHeight();
        // Centers the icon box on the anchor point: a 16x8 icon at (100,50) spans (92,46) to
        // (108,54).
        final double x1 = computeX(component) - width / 2;
        final double y1 = computeY(component) - height / 2;
        r.add(x1, y1);
        r.add(x1 + width, y1 + height);

        r.add(x1, y1 + height);
        r.add(x1 + width, y1);
    }

    /**
     * Moves the intersection point outwards by the icon size and keeps half
     * of that shift as icon offset.
     */
    public boolean isHit(final Anchor2 component,
                         final double p1x, final double p1y,
                         final double p2x, final double p2y,
                         final Point2D result)
    {
        if (super.isHit(component, p1x, p1y, p2x, p2y, result)) {
            // Shifts along the direction from the intersection toward p2 by the larger icon side.
            // Example: result (10,0), p2 (40,0), size 16 gives dx 30, r 900, mx 16, so result
            // becomes (26,0) and ox 8.
            final double size = Math.max(iconWidth(), iconHeight());
            final double dx = p2x - result.getX();
            final double dy = p2y - result.getY();
            final double r = dx * dx + dy * dy;
            
            // When p2 equals the intersection, r is zero; result and the stored offsets then stay
            // unchanged and no division by zero occurs.
            if (r > 0) {
                final double mx = dx * size / Math.sqrt(r);
                final double my = dy * size / Math.sqrt(r);

                result.setLocation(result.getX() + mx, result.getY() + my);
                
                this.ox = (float) (mx / 2);
                this.oy = (float) (my / 2);
            }
            
            return true;
        }
        else
            return false;
    }

    public void paintHandle(final Graphics2D g, final Anchor2 component)
    {
        if (icon != null) {
            // For the source port this is the source point unless Anchor2.FLAG is nonzero;
            // otherwise it is the target point.
            final Point2D p1 = (owner.getSourcePort() == this) ?
                (Anchor2.FLAG == 0 ? owner.getSourcePoint() : owner.getTargetPoint()) :
                owner.getTargetPoint();
            
            // Draws the icon centered ox, oy back from the end point. With the example above, it
            // is centered at (18,0).
            icon.paintIcon(null,
                           g, (int)(p1.getX() - iconWidth() / 2 - ox),
                           (int)(p1.getY() - iconHeight() / 2 - oy));
            
            // The square handle is added only for a selected connector.
            if (owner.isSelected()) {
                super.paintHandle(g, component);
            }
        }
        else
            super.paintHandle(g, component);
    }

    double iconWidth()
    {
        return icon != null ? icon.getIconWidth() : 1;
    }

    double iconHeight()
    {
        return icon != null ? icon.getIconHeight() : 1;

    }

    /**
     * Determine if the point lies on this port's icon or handle.
     */
    public boolean containsPoint(final double x, final double y)
    {
        final Point2D p1 = (owner.getSourcePort() == this) ?
            (Anchor2.FLAG == 0 ? owner.getSourcePoint() : owner.getTargetPoint()) :
            owner.getTargetPoint();

        final double px = p1.getX() - ox;
        final double py = p1.getY() - oy;
        
        // Hits the icon's rectangle around the shifted center, whether or not the connector is
        // selected.
        if (px - iconWidth() / 2 <= x &&
            px + iconWidth() / 2 >= x &&
            py - iconHeight() / 2 <= y &&
            py + iconHeight() / 2 >= y)
        {
            return true;
        }
        else if (owner.isSelected()) {
            // When selected, an icon-sized box around the anchor point on the node also counts as
            // a hit.
            final Anchor2 node = (owner.getSourcePort() == this) ?
                (Anchor2.FLAG == 0 ? owner.getSourceNode() : owner.getTargetNode()) :
                owner.getTargetNode();
            
            final double px2 = computeX(node);
            final double py2 = computeY(node);
            
            return (px2 - iconWidth() / 2 <= x &&
                    px2 + iconWidth() / 2 >= x &&
                    py2 - iconHeight() / 2 <= y &&
                    py2 + iconHeight() / 2 >= y);
        }
        else
            return false;
    }

    /**
     * Writes the tag <tt>0</tt>, the anchor state and the icon, if it can be serialized.
     */
    public void writeState(final ObjectOutputStream out)
        throws IOException
    {
        // The base state writes its own tag 1, so the stream holds 0, 1, x, y, a flag and an
        // optional icon.
        out.writeByte(0x00);
        super.writeState(out);

        // now write the icon
        final Icon tmp = icon;
    
        if (tmp != null) {
            if (tmp instanceof Serializable) {
                out.writeBoolean(true);
                out.writeObject(tmp);
            }
            else
                out.writeBoolean(false);
        }
        else
            out.writeBoolean(false);
    }

    /**
     * Reads the anchor state and the icon, if one was written.
     */
    public void readState(final ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        switch (in.readByte()) {
        case 0x00:
            super.readState(in);
            // The flag says whether an icon object follows; when it is false, the current icon is
            // left unchanged.
            if (in.readBoolean())
                this.icon = (Icon) in.readObject();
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
        return "InterfacePort: (" + getX() + ',' + getY() + ')';
    }
}
