package app.draw;

import app.graph.EdgeIterator;
import app.graph.NodeCursor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Default paint order: all edges, then all nodes, so nodes cover the edge ends.
 */
public class NetworkView implements Vector2 {
    public NetworkView() {
    }

    public Iterator iterate(Graph graph, int mask) {
        List order = new ArrayList();
        if ((mask & 2) != 0) {
            for (EdgeIterator ec = graph.edges(); ec.ok(); ec.next())
                order.add(ec.edge());
        }
        if ((mask & 1) != 0) {
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
                order.add(nc.node());
        }
        return order.iterator();
    }
}
