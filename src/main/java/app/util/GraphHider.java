/*
 * Keeps every node it hides in an insertion-ordered set, and every edge touching those nodes in a
 * list, read before the node is hidden. The unhide calls consult these records, so only what this
 * hider hid can be shown again.
 */
package app.util;

import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.EdgeLabelData;
import app.graph.Node;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.Settings;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Hides nodes and edges of a graph and shows them again; it remembers what it hid. */
public class GraphHider {
    private final Settings graph;
    private final Set<Node2> hiddenNodes = new LinkedHashSet<>();
    private final List<Edge> hiddenEdges = new ArrayList<>();

    public GraphHider(Settings graph) {
        this.graph = graph;
    }

    public void hide(EdgeLabelData nodes) {
        for (NodeCursor c = nodes.nodes(); c.ok(); c.next()) {
            hideNode(c.node());
        }
    }

    public void hideAll() {
        for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
            hideNode(c.node());
        }
    }

    /** Hides one node with its edges. */
    public void hideNode(Node2 n) {
        // Nodes not in the graph, such as ones already hidden, are skipped, so hiding a node twice
        // records no edges twice.
        if (!graph.containsNode(n)) {
            return;
        }
        for (EdgeIterator c = n.edges(); c.ok(); c.next()) {
            // An edge between two hidden nodes is recorded once for each end.
            hiddenEdges.add(c.edge());
        }
        graph.hideNode(n);
        hiddenNodes.add(n);
    }

    public void unhide(EdgeLabelData nodes, boolean withEdges) {
        for (NodeCursor c = nodes.nodes(); c.ok(); c.next()) {
            unhideNode(c.node(), withEdges);
        }
    }

    /** Shows one hidden node again; with its hidden edges whose other end is shown when withEdges is set. */
    public void unhideNode(Node2 n, boolean withEdges) {
        if (!hiddenNodes.remove(n)) {
            return;
        }
        graph.unhideNode(n);
        if (withEdges) {
            for (Edge e : new ArrayList<>(hiddenEdges)) {
                // An edge returns only when both ends are shown. For an edge a-b with both ends
                // hidden, unhiding a leaves it recorded until b is unhidden with edges or
                // unhideAll runs.
                if ((e.source() == n || e.target() == n) && graph.containsNode(e.source())
                        && graph.containsNode(e.target())) {
                    graph.unhideEdge(e);
                    hiddenEdges.remove(e);
                }
            }
        }
    }

    public void unhideAll() {
        for (Node2 n : new ArrayList<>(hiddenNodes)) {
            graph.unhideNode(n);
        }
        hiddenNodes.clear();
        // Nodes come back first, so every edge's ends exist when it is shown.
        for (Edge e : hiddenEdges) {
            graph.unhideEdge(e);
        }
        hiddenEdges.clear();
    }
}
