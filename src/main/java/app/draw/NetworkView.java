package app.draw;

import app.draw.grouping.LabelLayouter;
import app.graph.EdgeIterator;
import app.graph.NodeCursor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Default paint order: the group nodes, then all edges, then the other nodes, so nodes cover the
 * edge ends and a group does not hide the edges of its children.
 */
public class NetworkView implements Vector2 {
    public NetworkView() {
    }

    public Iterator iterate(Graph graph, int mask) {
        List order = new ArrayList();
        LabelLayouter groups = LabelLayouter.getInstance(graph);
        if ((mask & 1) != 0 && groups != null) {
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                if (groups.isGroupNode(nc.node()))
                    order.add(nc.node());
            }
        }
        if ((mask & 2) != 0) {
            for (EdgeIterator ec = graph.edges(); ec.ok(); ec.next())
                order.add(ec.edge());
        }
        if ((mask & 1) != 0) {
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                if (groups == null || !groups.isGroupNode(nc.node()))
                    order.add(nc.node());
            }
        }
        return order.iterator();
    }
}
