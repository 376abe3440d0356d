package app.draw;

import app.graph.Edge;
import app.graph.Node;
import app.graph.Node2;

/**
 * What a hit test at a world point found: a node, a bend (with its edge) or an edge, or nothing.
 */
public class HitResult {
    private final Node2 node;

    private final Edge edge;

    private final Link bend;

    public HitResult(Node2 node, Edge edge, Link bend) {
        this.node = node;
        this.edge = edge;
        this.bend = bend;
    }

    public boolean isNodeHit() {
        return node != null;
    }

    public Node getNode() {
        return (Node) node;
    }

    /** An edge or one of its bends was hit. */
    public boolean isEdgeHit() {
        return edge != null;
    }

    public Edge getEdge() {
        return edge;
    }

    /** The bend hit, or null. */
    public Link getLink() {
        return bend;
    }
}
