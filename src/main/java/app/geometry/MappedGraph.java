/*
 * Builds a layout graph as a copy of another, giving each original node a new node with the same
 * rectangle and each original edge a new edge with the same ports and bends. Two maps lead from
 * every original element to its copy. Nodes are copied before edges, since each edge copy looks up
 * the copies of its end nodes.
 */
package app.geometry;

import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.Node;
import app.graph.NodeCursor;
import java.util.HashMap;
import java.util.Map;

/** A copy of a layout graph that finds the copy of each original node and edge. */
public class MappedGraph extends Environment {
    private final Map<Object, Node> nodeCopies = new HashMap<>();
    private final Map<Object, Edge> edgeCopies = new HashMap<>();

    public MappedGraph() {
    }

    /** Copies the nodes with their rectangles and the edges with their paths. */
    public MappedGraph(Environment original) {
        for (NodeCursor c = original.nodes(); c.ok(); c.next()) {
            Node n = createNode();
            setNodeData(n, original.getNodeData(c.node()));
            nodeCopies.put(c.node(), n);
        }
        // Runs after the node loop, so nodeCopies already holds both ends of every edge.
        for (EdgeIterator c = original.edges(); c.ok(); c.next()) {
            Edge e = c.edge();
            Edge copy = createEdge(nodeCopies.get(e.source()), nodeCopies.get(e.target()));
            EdgePath from = original.getEdgeLayout(e);
            EdgePath to = getEdgeLayout(copy);
            // Ports are offsets from the node centres; the copied rectangles match, so the
            // absolute port positions match as well.
            to.setSourcePoint(from.getSourcePoint());
            to.setTargetPoint(from.getTargetPoint());
            for (int i = 0; i < from.pointCount(); i++) {
                to.addPoint(from.getPoint(i).x, from.getPoint(i).y);
            }
            edgeCopies.put(e, copy);
        }
    }

    /**
     * Returns null for an element with no copy, as after the no-argument constructor.
     */
    public Node getNode(Object original) {
        return nodeCopies.get(original);
    }

    public Edge getEdge(Object original) {
        return edgeCopies.get(original);
    }
}
