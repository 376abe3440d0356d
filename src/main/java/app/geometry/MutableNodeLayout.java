package app.geometry;

/** A node's rectangle that can be moved and resized. */
public interface MutableNodeLayout extends NodeLayout {
    void setLocation(double x, double y);

    void setSize(double w, double h);
}
