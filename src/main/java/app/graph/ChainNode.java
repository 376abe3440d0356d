/*
 * A LinkedChain cell holding one value and its neighbour links. The list sets owner when it links
 * the cell and clears owner and the links on removal, so removeCell rejects foreign or already
 * removed cells.
 */
package app.graph;

/** A cell of a {@link LinkedChain}. */
public class ChainNode {
    Object value;
    ChainNode prev;
    ChainNode next;
    LinkedChain owner;

    ChainNode(Object value) {
        this.value = value;
    }

    public ChainNode next() {
        return next;
    }

    public ChainNode getNext() {
        return next;
    }

    public ChainNode succ() {
        return next;
    }

    public ChainNode previous() {
        return prev;
    }

    public Object getValue() {
        return value;
    }

    public Object value() {
        return value;
    }

    public Object getInfo() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
