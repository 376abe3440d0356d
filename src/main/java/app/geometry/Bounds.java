/*
 * Mutable axis-aligned rectangle stored as the upper-left corner x, y plus width and height, all
 * public doubles that callers may set directly or through the setters. The constructors copy the
 * four values from another Point2, from a location and size pair, or take them as arguments. The
 * no-argument constructor leaves all four at zero.
 */
package app.geometry;

import app.geom.Dimension2;

public class Bounds implements Point2
{

    public double x;
    public double y;
    public double width;
    public double height;

    public Bounds()
    {
        super();
    }

    /**
     * Reads the values through the getters, so it works with any Point2 implementation, and later
     * changes to old do not reach this object.
     */
    public Bounds(Point2 old)
    {
        this(old.getX(), old.getY(), old.getWidth(), old.getHeight());
    }

    public Bounds(double x, double y, double width, double height)
    {
        super();

        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Reads the public x, y fields of the app.geom point and the width, height fields of the size,
     * unlike the getter-based constructor.
     */
    public Bounds(app.geom.Point2 location, Dimension2 size)
    {
        this(location.x, location.y, size.width, size.height);
    }

    /**
     * Whether the point (px, py) lies inside the rectangle with upper-left corner (x, y) and the
     * given size; a point on the border counts only when <code>closed</code> is set.
     */
    public static boolean intersects(double x, double y, double w, double h, double px, double py, boolean closed)
    {
        // Only border points depend on the flag: with x=0, w=10, the point px=10 passes when
        // closed and fails when open.
        if (closed)
        {
            return px >= x && px <= x + w && py >= y && py <= y + h;
        }
        return px > x && px < x + w && py > y && py < y + h;
    }

    public void setLocation(double x, double y)
    {
        this.x = x;
        this.y = y;
    }

    /**
     * Keeps the current size and moves the corner so that (x, y) becomes the centre, e.g. width 4,
     * height 2, setCenter(5, 5) gives x=3, y=4; change the size first if both change.
     */
    public void setCenter(double x, double y)
    {
        this.x = x - width / 2;
        this.y = y - height / 2;
    }

    public void setSize(double w, double h)
    {
        width = w;
        height = h;
    }

    public void setHeight(double h)
    {
        height = h;
    }

    public void setWidth(double w)
    {
        width = w;
    }

    public void setX(double x)
    {
        this.x = x;
    }

    public void setY(double y)
    {
        this.y = y;
    }

    public double getHeight()
    {
        return height;
    }

    public double getWidth()
    {
        return width;
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }

}
