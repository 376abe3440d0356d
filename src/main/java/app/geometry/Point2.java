package app.geometry;

/** The rectangle of a node in a layout graph. */
public interface Point2 extends b0, NodeLayout {
}
