package app.geometry;

/** A node's rectangle: upper-left corner and size. */
public interface NodeLayout {
    double getX();

    double getY();

    double getWidth();

    double getHeight();
}
