package app.graph;

/** A cursor over nodes. */
public interface NodeCursor extends Cursor2 {
    Node node();

    Node current();
}
