package app.geometry;

/** The rectangle of a node in a layout graph. */
public interface Point2 extends MutableNodeLayout, NodeLayout {
}
