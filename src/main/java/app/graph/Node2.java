package app.graph;

import java.util.ArrayList;
import java.util.List;

/** A node of a {@link Settings} graph; every node is created as a {@link Node}. */
public class Node2 {
    Settings graph;
    Settings owner;
    int index = -1;
    Edge firstOut, lastOut, firstIn, lastIn;
    int outCount, inCount;

    Node2(Settings owner) {
        this.owner = owner;
    }

    /** The graph that holds this node, null once it is removed or hidden. */
    public Settings getGraph() {
        return graph;
    }

    public Settings getData() {
        return getGraph();
    }

    public int index() {
        return index;
    }

    public int degree() {
        return inCount + outCount;
    }

    public int inDegree() {
        return inCount;
    }

    public int outDegree() {
        return outCount;
    }

    public Edge firstOutEdge() {
        return firstOut;
    }

    public Edge lastOutEdge() {
        return lastOut;
    }

    public Edge firstInEdge() {
        return firstIn;
    }

    public Edge lastInEdge() {
        return lastIn;
    }

    /** The outgoing edges, then the incoming ones. */
    public EdgeIterator edges() {
        List<Edge> l = outList();
        l.addAll(inList());
        return new ArrayCursor.Edges(l);
    }

    public EdgeIterator outEdges() {
        return new ArrayCursor.Edges(outList());
    }

    public EdgeIterator inEdges() {
        return new ArrayCursor.Edges(inList());
    }

    public NodeCursor successors() {
        List<Node> l = new ArrayList<>();
        for (Edge e = firstOut; e != null; e = e.nextOut) {
            l.add(e.target);
        }
        return new ArrayCursor.Nodes(l);
    }

    public NodeCursor predecessors() {
        List<Node> l = new ArrayList<>();
        for (Edge e = firstIn; e != null; e = e.nextIn) {
            l.add(e.source);
        }
        return new ArrayCursor.Nodes(l);
    }

    /** All neighbours: the opposite ends of {@link #edges()}. */
    public NodeCursor neighbors() {
        List<Node> l = new ArrayList<>();
        for (Edge e : outList()) {
            l.add(e.target);
        }
        for (Edge e : inList()) {
            l.add(e.source);
        }
        return new ArrayCursor.Nodes(l);
    }

    /** The first edge from this node to o, or null. */
    public Edge edgeTo(Node2 o) {
        for (Edge e = firstOut; e != null; e = e.nextOut) {
            if (e.target == o) {
                return e;
            }
        }
        return null;
    }

    /** The first edge from o to this node, or null. */
    public Edge edgeFrom(Node2 o) {
        return o.edgeTo(this);
    }

    /** An edge between this node and o in either direction, or null. */
    public Edge edgeBetween(Node2 o) {
        Edge e = edgeTo(o);
        return e != null ? e : edgeFrom(o);
    }

    private List<Edge> outList() {
        List<Edge> l = new ArrayList<>(outCount);
        for (Edge e = firstOut; e != null; e = e.nextOut) {
            l.add(e);
        }
        return l;
    }

    private List<Edge> inList() {
        List<Edge> l = new ArrayList<>(inCount);
        for (Edge e = firstIn; e != null; e = e.nextIn) {
            l.add(e);
        }
        return l;
    }

    @Override
    public String toString() {
        return "n" + index;
    }
}
