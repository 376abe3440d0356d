package app.graph;

/** A directed edge of a {@link Settings} graph. */
public class Edge {
    Settings graph;
    Settings owner;
    int index = -1;
    Node source, target;
    Edge prevOut, nextOut, prevIn, nextIn;

    protected Edge(Settings owner, Node source, Node target) {
        this.owner = owner;
        this.source = source;
        this.target = target;
    }

    public Node source() {
        return source;
    }

    public Node getSource() {
        return source;
    }

    public Node tail() {
        return source;
    }

    public Node target() {
        return target;
    }

    public Node getTarget() {
        return target;
    }

    public Node head() {
        return target;
    }

    /** The end of this edge that is not n. */
    public Node opposite(Node2 n) {
        return n == source ? target : source;
    }

    /** The graph that holds this edge, null once it is removed or hidden. */
    public Settings getGraph() {
        return graph;
    }

    public Settings getModel() {
        return getGraph();
    }

    public int index() {
        return index;
    }

    public boolean isSelfLoop() {
        return source == target;
    }

    public boolean isDirected() {
        return true;
    }

    public Edge nextOutEdge() {
        return nextOut;
    }

    public Edge nextInEdge() {
        return nextIn;
    }

    @Override
    public String toString() {
        return "e" + index + "(" + source + "->" + target + ")";
    }
}
