/*
 * Circular FIFO queue held in an array with one spare slot, so head == tail means empty and a full
 * buffer holds capacity() elements. Elements are added at tail and removed at head, and each index
 * wraps from limit back to start. Neither end checks bounds, so callers must not remove from an
 * empty buffer or add beyond capacity().
 */
package app.util;

import java.util.Collection;
import java.util.Iterator;

public class RingBuffer {

    private Object[] buffer;
    private int start;
    // one past the last usable slot of the buffer
    private int limit;
    private int head;
    private int tail;
    private static final boolean ENABLED = true;

    public RingBuffer(int limit) {
        // The extra slot keeps a full buffer distinct from an empty one.
        this.buffer = new Object[limit + 1];
        this.start = 0;
        this.limit = start + limit + 1;
        head = tail = start;
    }

    public RingBuffer(Object[] contents, int limit) {
        this(limit);
        for (int index = 0; index < contents.length; index++) {
            add(contents[index]);
        }
    }

    public RingBuffer(Collection c, int limit) {
        this(c.iterator(), limit);
    }

    public RingBuffer(Iterator iterator, int limit) {
        this(limit);
        while (iterator.hasNext()) {
            add(iterator.next());
        }
    }

    /**
     * Walks the chain from its first cell and adds each value in order.
     */
    public RingBuffer(app.graph.LinkedChain contents, int limit) {
        this(limit);

        app.graph.ChainNode p = contents.firstCell();
        while (p != null) {
            add(p.getValue());
            p = p.next();
        }
    }

    public RingBuffer(app.graph.Cursor2 c, int limit) {
        this(limit);

        // Consumes the cursor, which is left invalid afterward.
        while (c.isValid()) {
            add(c.current());
            c.advance();
        }
    }

    public Object peek() {
        return buffer[head];
    }

    /**
     * Behaves the same as removeFirst.
     */
    public Object poll() {
        Object retVal = buffer[head++];
        if (head == limit) head = start;
        return retVal;
    }

    public Object removeFirst() {
        Object retVal = buffer[head++];
        if (head == limit) head = start;
        return retVal;
    }

    public void offer(Object e) {
        buffer[tail++] = e;
        if (tail == limit) tail = start;
    }

    public void add(Object e) {
        buffer[tail++] = e;
        if (tail == limit) tail = start;
    }

    public void clear() {
        head = tail = start;
    }

    public int size() {
        int sz;
        // Example: capacity 4 gives limit 5; with head 3 and tail 1, tail - head is -2 and the
        // size is 5 - 0 - 2 = 3.
        if ((sz = tail - head) < 0) {
            sz = limit - start + sz;
        }
        return sz;
    }

    public int capacity() {
        return buffer.length - 1;
    }

    public boolean isEmpty() {
        return head == tail;
    }

    public String toString() {
        String retVal = "size=[" + size() + ']';
        // when the contents wrap around, print up to the end of the buffer first
        for (int i = head; (i < tail || tail < head) && i < limit; i++) {
            retVal += ' ' + buffer[i].toString();
        }
        // With head 3, tail 1 and limit 5, the loop above prints slots 3 and 4 and this loop
        // prints slot 0.
        if (tail < head) {
            for (int i = start; i < tail; i++) {
                retVal += ' ' + buffer[i].toString();
            }
        }
        return retVal;
    }
}
