package app.draw;

import app.graph.ChainNode;
import app.graph.LinkedChain;

/**
 * Bend list of an edge realizer: its Links from source to target.
 */
public class Context extends LinkedChain {
    public Context() {
    }

    public Link firstPoint() {
        return (Link) first();
    }

    public ChainNode firstNode() {
        return firstCell();
    }

    public ChainNode head() {
        return firstCell();
    }

    /**
     * The cell holding this very object, or null.
     */
    public ChainNode findNode(Object value) {
        for (ChainNode cell = firstCell(); cell != null; cell = cell.next()) {
            if (cell.getValue() == value)
                return cell;
        }
        return null;
    }

    /**
     * The element at index, or null when index is out of range.
     */
    public Object get(int index) {
        return index >= 0 && index < size() ? super.get(index) : null;
    }

    /**
     * Inserts before the element at index; an index out of range appends.
     */
    public ChainNode insertBefore(Object value, int index) {
        if (index < 0 || index >= size())
            return addLast(value);
        return insertBefore(value, cellAt(index));
    }

    /**
     * Inserts after the element at index; a negative index prepends, one past the end appends.
     */
    public ChainNode insertAfter(Object value, int index) {
        if (index >= size() - 1)
            return addLast(value);
        if (index < 0)
            return insertBefore(value, firstCell());
        return insertAfter(value, cellAt(index));
    }

    private ChainNode cellAt(int index) {
        ChainNode cell = firstCell();
        for (int i = 0; i < index; i++)
            cell = cell.next();
        return cell;
    }
}
