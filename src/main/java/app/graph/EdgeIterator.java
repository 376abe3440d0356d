package app.graph;

/** A cursor over edges. */
public interface EdgeIterator extends Cursor2 {
    Edge edge();

    Edge current();
}
