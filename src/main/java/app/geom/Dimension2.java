/*
 * Holds a width and a height as public final doubles, readable directly or through getters, and
 * prints them as (w x h).
 */
package app.geom;

/** An immutable size. */
public class Dimension2 {
    public final double width;
    public final double height;

    public Dimension2(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "(" + width + " x " + height + ")";
    }
}
