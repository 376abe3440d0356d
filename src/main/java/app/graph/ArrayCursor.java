package app.graph;

import java.util.List;

/** A cursor over a copy of the elements that it was given. */
class ArrayCursor implements NodeCursor, EdgeIterator {
    private final Object[] items;
    private int pos;

    ArrayCursor(List<?> items) {
        this.items = items.toArray();
    }

    @Override
    public boolean ok() {
        return pos < items.length;
    }

    @Override
    public void next() {
        pos++;
    }

    @Override
    public Object current() {
        return ok() ? items[pos] : null;
    }

    @Override
    public Node node() {
        return (Node) current();
    }

    @Override
    public Edge edge() {
        return (Edge) current();
    }

    @Override
    public int size() {
        return items.length;
    }
}
