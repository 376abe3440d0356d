/*
 * Node and edge cursors that walk a private array copied from a list when the cursor is made. The
 * list can change during a walk, as Settings.removeNode changes it, without affecting the cursor.
 */
package app.graph;

import java.util.List;

/** A cursor over a copy of the elements that it was given. */
class ArrayCursor implements Cursor2 {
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
        // Past the last element the cursor yields null instead of throwing. Because pos starts at
        // 0, a new cursor already stands on the first element.
        return ok() ? items[pos] : null;
    }


    @Override
    public int size() {
        return items.length;
    }

    /** A cursor over nodes. */
    static class Nodes extends ArrayCursor implements NodeCursor {
        Nodes(List<?> items) {
            super(items);
        }

        @Override
        public Node current() {
            return (Node) super.current();
        }

        @Override
        public Node node() {
            return current();
        }
    }

    /** A cursor over edges. */
    static class Edges extends ArrayCursor implements EdgeIterator {
        Edges(List<?> items) {
            super(items);
        }

        @Override
        public Edge current() {
            return (Edge) super.current();
        }

        @Override
        public Edge edge() {
            return current();
        }
    }
}
