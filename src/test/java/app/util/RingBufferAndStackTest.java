/*
 * Checks RingBuffer as a bounded FIFO queue that wraps around its array and can be filled from an
 * array, a LinkedChain or the chain's cursor. Also checks ObjectStack as a fixed-size LIFO stack
 * that throws ArrayIndexOutOfBoundsException when pushed while full or popped while empty.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.*;

import app.graph.LinkedChain;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RingBufferAndStackTest {

    @Test
    void ringBufferIsFifoAndWrapsAround() {
        // The buffer starts full, with three elements and capacity 3.
        RingBuffer rb = new RingBuffer(new String[] {"a", "b", "c"}, 3);
        assertEquals(3, rb.size());
        assertEquals(3, rb.capacity());
        assertEquals("a", rb.poll());
        rb.add("d"); // the tail wraps to the start of the array
        assertEquals(3, rb.size());
        // toString gives the size, then the elements from head to tail.
        assertEquals("size=[3] b c d", rb.toString());
        assertEquals("b", rb.peek());
        assertEquals("b", rb.removeFirst());
        assertEquals("c", rb.poll());
        assertEquals("d", rb.poll());
        assertTrue(rb.isEmpty());
    }

    @Test
    void ringBufferLooksEmptyAfterOverflowAndTakesChainsAndCursors() {
        RingBuffer rb = new RingBuffer(2);
        rb.offer("x");
        rb.offer("y");
        rb.offer("z");
        assertTrue(rb.isEmpty());
        assertEquals(0, rb.size());

        LinkedChain chain = new LinkedChain(Arrays.asList("p", "q"));
        // The same two-element chain is passed once as the chain and once as a cursor, and both
        // buffers must yield p then q.
        RingBuffer fromCells = new RingBuffer(chain, 4);
        RingBuffer fromCursor = new RingBuffer(chain.cursor(), 4);
        for (RingBuffer b : new RingBuffer[] {fromCells, fromCursor}) {
            assertEquals(2, b.size());
            assertEquals("p", b.poll());
            assertEquals("q", b.poll());
        }
    }

    @Test
    void objectStackIsLifoAndThrowsOnOverflowAndUnderflow() {
        ObjectStack s = new ObjectStack(2);
        s.push("a");
        s.push("b");
        assertEquals(2, s.size());
        assertEquals("b", s.peek());
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> s.push("c"));

        // A second stack is used because s is already full.
        ObjectStack t = new ObjectStack(2);
        t.push("a");
        t.push("b");
        assertEquals("b", t.pop());
        assertEquals("a", t.pop());
        assertTrue(t.isEmpty());
        assertThrows(ArrayIndexOutOfBoundsException.class, t::pop);
    }
}
