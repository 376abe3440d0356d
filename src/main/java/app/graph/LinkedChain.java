/*
 * A doubly linked list of ChainNode cells that is also a java.util.List. The cell methods edit the
 * links directly, and the list iterator works on the same cells and on modCount. Every insertion
 * goes through link, and every removal goes through removeCell; these two alone change the links,
 * size and modCount. Cursors walk a copied array instead of the cells.
 */
package app.graph;

import java.util.AbstractSequentialList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/** A doubly linked list whose cells ({@link ChainNode}) can be held and edited directly. */
public class LinkedChain extends AbstractSequentialList<Object> {
    /**
     * head and tail are null exactly when size is 0.
     */
    private ChainNode head;
    private ChainNode tail;
    private int size;

    public LinkedChain() {
    }

    public LinkedChain(Collection<?> items) {
        appendAll(items);
    }

    public ChainNode firstCell() {
        return head;
    }

    public ChainNode lastCell() {
        return tail;
    }

    public Object first() {
        return head == null ? null : head.value;
    }

    public Object last() {
        return tail == null ? null : tail.value;
    }

    public ChainNode addLast(Object value) {
        return insertAfter(value, tail);
    }

    /** Inserts before the cell; a null cell appends. */
    public ChainNode insertBefore(Object value, ChainNode cell) {
        return cell == null ? insertAfter(value, tail) : link(new ChainNode(value), cell.prev, cell);
    }

    /** Inserts after the cell; a null cell prepends. */
    public ChainNode insertAfter(Object value, ChainNode cell) {
        return link(new ChainNode(value), cell, cell == null ? head : cell.next);
    }

    /**
     * Splices c between before and after. A null before makes c the head, and a null after makes
     * it the tail. For example, insertAfter(v, null) on the list a,b passes before null and after
     * a, so v becomes the head.
     */
    private ChainNode link(ChainNode c, ChainNode before, ChainNode after) {
        c.owner = this;
        c.prev = before;
        c.next = after;
        if (before == null) {
            head = c;
        } else {
            before.next = c;
        }
        if (after == null) {
            tail = c;
        } else {
            after.prev = c;
        }
        size++;
        modCount++;
        return c;
    }

    /** Unlinks the cell and returns its value. */
    public Object removeCell(ChainNode c) {
        // The owner check rejects cells of other lists, and also cells already removed, since
        // removal clears owner.
        if (c.owner != this) {
            throw new IllegalArgumentException("cell not in this list");
        }
        if (c.prev == null) {
            head = c.next;
        } else {
            c.prev.next = c.next;
        }
        if (c.next == null) {
            tail = c.prev;
        } else {
            c.next.prev = c.prev;
        }
        c.owner = null;
        c.prev = null;
        c.next = null;
        size--;
        modCount++;
        return c.value;
    }

    @Override
    public boolean add(Object value) {
        addLast(value);
        return true;
    }

    public void appendAll(Collection<?> items) {
        // The items are copied first. Appending the list to itself therefore doubles it instead of
        // tripping the list iterator's modification check.
        for (Object o : new ArrayList<>(items)) {
            addLast(o);
        }
    }

    public Cursor2 cursor() {
        return new ArrayCursor(this);
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public ListIterator<Object> listIterator(int index) {
        // Reaching the start index costs index steps from the head. An index equal to size gives
        // an iterator after the last cell, with nextCell null.
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException(index);
        }
        ChainNode start = head;
        for (int i = 0; i < index; i++) {
            start = start.next;
        }
        final ChainNode first = start;
        final int firstIndex = index;
        return new ListIterator<Object>() {
            private ChainNode nextCell = first;
            private ChainNode lastReturned;
            private int nextIndex = firstIndex;
            // next, previous, remove and add throw ConcurrentModificationException once the list
            // has been edited other than through this iterator. set skips the check, because it
            // changes only a value and not modCount.
            private int expected = modCount;

            public boolean hasNext() {
                return nextIndex < size;
            }

            public Object next() {
                check();
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                lastReturned = nextCell;
                nextCell = nextCell.next;
                nextIndex++;
                return lastReturned.value;
            }

            public boolean hasPrevious() {
                return nextIndex > 0;
            }

            public Object previous() {
                check();
                if (!hasPrevious()) {
                    throw new NoSuchElementException();
                }
                // A null nextCell means the iterator stands after the end, so stepping back lands
                // on tail.
                nextCell = nextCell == null ? tail : nextCell.prev;
                lastReturned = nextCell;
                nextIndex--;
                return lastReturned.value;
            }

            public int nextIndex() {
                return nextIndex;
            }

            public int previousIndex() {
                return nextIndex - 1;
            }

            public void remove() {
                check();
                if (lastReturned == null) {
                    throw new IllegalStateException();
                }
                // After previous(), lastReturned is nextCell and nextIndex already excludes it, so
                // only nextCell moves on. After next(), the removed cell lay before the cursor, so
                // nextIndex drops. Example: on a,b,c, two calls to next() leave nextIndex at 2,
                // and removing b makes it 1, pointing at c.
                if (nextCell == lastReturned) {
                    nextCell = lastReturned.next;
                } else {
                    nextIndex--;
                }
                removeCell(lastReturned);
                lastReturned = null;
                expected = modCount;
            }

            public void set(Object o) {
                if (lastReturned == null) {
                    throw new IllegalStateException();
                }
                lastReturned.value = o;
            }

            public void add(Object o) {
                check();
                // A null nextCell appends. The new cell sits before the cursor, so nextIndex grows
                // and the next call to next() returns the old next element.
                insertBefore(o, nextCell);
                nextIndex++;
                lastReturned = null;
                expected = modCount;
            }

            private void check() {
                if (expected != modCount) {
                    throw new ConcurrentModificationException();
                }
            }
        };
    }
}
