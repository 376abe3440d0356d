package b.f.grouping;

import app.graph.EdgeLabelData;
import app.graph.Node;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeMap2;
import app.graph.Settings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The nesting of a graph, read from its NODE_ID, PARENT_NODE_ID and GROUP_NODE providers. The root, the parent of the
 * top-level nodes, is null.
 */
public class Grouping {
    private final NodeMap2 groupFlags;
    private final Map<Node, Node> parents = new HashMap<>();
    private final Map<Node, List<Node>> children = new LinkedHashMap<>();

    public Grouping(Settings graph) {
        NodeMap2 ids = graph.getDataProvider(HierarchyKeys.NODE_ID);
        NodeMap2 parentIds = graph.getDataProvider(HierarchyKeys.PARENT_NODE_ID);
        groupFlags = graph.getDataProvider(HierarchyKeys.GROUP_NODE);
        Map<Object, Node> byId = new HashMap<>();
        if (ids != null) {
            for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
                Object id = ids.get(c.node());
                if (id != null) {
                    byId.put(id, c.node());
                }
            }
        }
        children.put(null, new ArrayList<>());
        for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
            Node n = c.node();
            Object pid = parentIds == null ? null : parentIds.get(n);
            Node p = pid == null ? null : byId.get(pid);
            if (p == n) {
                p = null;
            }
            parents.put(n, p);
            children.computeIfAbsent(p, k -> new ArrayList<>()).add(n);
        }
    }

    /** Whether the graph carries all three providers of a nested graph. */
    public static boolean isGroupingGraph(Settings graph) {
        return graph.getDataProvider(HierarchyKeys.NODE_ID) != null
                && graph.getDataProvider(HierarchyKeys.PARENT_NODE_ID) != null
                && graph.getDataProvider(HierarchyKeys.GROUP_NODE) != null;
    }

    public boolean isGroupNode(Node2 n) {
        return groupFlags != null && groupFlags.getBool(n);
    }

    /** The direct children of g; null stands for the root, whose children are the top-level nodes. */
    public EdgeLabelData getChildren(Node2 g) {
        List<Node> l = children.get(g);
        return l == null ? new EdgeLabelData() : new EdgeLabelData(l);
    }

    /** All nodes inside g, each parent before its descendants. */
    public EdgeLabelData getDescendants(Node2 g) {
        EdgeLabelData result = new EdgeLabelData();
        collect(g, result);
        return result;
    }

    private void collect(Node2 g, EdgeLabelData into) {
        List<Node> l = children.get(g);
        if (l != null) {
            for (Node n : l) {
                into.addLast(n);
                collect(n, into);
            }
        }
    }

    public Node getParent(Node2 n) {
        return parents.get(n);
    }

    public Node getRoot() {
        return null;
    }

    /** The nearest group that holds both nodes; null is the root. */
    public Node getCommonAncestor(Node2 a, Node2 b) {
        List<Node> up = new ArrayList<>();
        for (Node p = getParent(a); p != null; p = getParent(p)) {
            up.add(p);
        }
        for (Node p = getParent(b); p != null; p = getParent(p)) {
            if (up.contains(p)) {
                return p;
            }
        }
        return null;
    }

    public void dispose() {
        parents.clear();
        children.clear();
    }
}
