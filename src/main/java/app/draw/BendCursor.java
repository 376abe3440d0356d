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

    public boolean valid() {
        return ok();
    }

    public boolean isValid() {
        return ok();
    }

    public boolean hasNext() {
        return ok();
    }

    public boolean hasCurrent() {
        return ok();
    }

    public void next() {
        index++;
    }

    public void advance() {
        index++;
    }

    public Link current() {
        return ok() ? (Link) bends.get(index) : null;
    }
}
