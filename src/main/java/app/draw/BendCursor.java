/*
 * Walks a copy of the bends taken at construction, so later changes to the source collection do
 * not affect it; current gives null once past the end.
 */
package app.draw;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Cursor over a snapshot of bends.
 */
class BendCursor implements PointCursor {
    private final List bends;

    private int index;

    BendCursor(Collection bends) {
        this.bends = new ArrayList(bends);
    }

    public boolean ok() {
        return index < bends.size();
    }

    public void next() {
        index++;
    }

    public int size() {
        return bends.size();
    }

    public Link current() {
        return ok() ? (Link) bends.get(index) : null;
    }
}
