/*
 * A LinkedChain of nodes whose node cursors walk a copy of the list.
 */
package app.graph;

import java.util.Collection;

/** A list of nodes. */
public class EdgeLabelData extends LinkedChain {
    public EdgeLabelData() {
    }

    public EdgeLabelData(Node2 single) {
        addLast(single);
    }

    /**
     * This constructor consumes the given cursor, leaving it past its last element.
     */
    public EdgeLabelData(Cursor2 nodes) {
        for (; nodes.ok(); nodes.next()) {
            addLast(nodes.current());
        }
    }

    public EdgeLabelData(Collection<?> nodes) {
        super(nodes);
    }

    public NodeCursor nodes() {
        return new ArrayCursor.Nodes(this);
    }

    @Override
    public NodeCursor cursor() {
        return nodes();
    }

    public Node firstNode() {
        return (Node) first();
    }

    /**
     * The list must not be empty, because this unlinks firstCell() directly.
     */
    public Node popNode() {
        return (Node) removeCell(firstCell());
    }
}
