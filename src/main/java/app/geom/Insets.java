package app.geom;

/** Distances from the four sides of a box, in double precision. */
public class Insets {
    public double top;
    public double left;
    public double bottom;
    public double right;

    public Insets(double top, double left, double bottom, double right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    @Override
    public String toString() {
        return "[top=" + top + ", left=" + left + ", bottom=" + bottom + ", right=" + right + "]";
    }
}
