/*
 * A LinkedChain of edges whose cursor walks a copy of the list. firstEdge returns null when the
 * list is empty.
 */
package app.graph;

/** A list of edges. */
public class EdgeAction extends LinkedChain {
    public EdgeAction() {
    }

    public EdgeAction(Edge single) {
        addLast(single);
    }

    public EdgeIterator edges() {
        return new ArrayCursor.Edges(this);
    }

    @Override
    public EdgeIterator cursor() {
        return edges();
    }

    public Edge firstEdge() {
        return (Edge) first();
    }
}
