package app.draw.grouping;

import app.graph.Edge;
import app.graph.EdgeLabelData;
import app.graph.Node;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeMap2;
import app.graph.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hierarchy manager of a diagram graph: which nodes are group or folder nodes and which group
 * each node lies in. Group and folder nodes and their children are nodes of the one root graph,
 * so a folder's inner graph is the root graph itself and no edge is an inter-edge. The manager is
 * the root graph's data provider of parent nodes under the key HIERARCHY, which is how getInstance
 * finds it.
 */
public class LabelLayouter implements NodeMap2 {
	public static final Object HIERARCHY = "LabelLayouter.HIERARCHY";

	private final Settings root;
	private final Set groups = new HashSet();
	private final Set folders = new HashSet();
	private final Map parents = new HashMap();
	private final Map interEdgeData = new HashMap();

	public LabelLayouter(Settings root) {
		this.root = root;
		root.addDataProvider(HIERARCHY, this);
	}

	/**
	 * The manager of the graph, null when it has none.
	 */
	public static LabelLayouter getInstance(Settings graph) {
		Object provider = graph.getDataProvider(HIERARCHY);
		return provider instanceof LabelLayouter ? (LabelLayouter) provider : null;
	}

	/**
	 * The parent node of a node, null at top level.
	 */
	public Object get(Object node) {
		return parents.get(node);
	}

	public Settings getRootGraph() {
		return root;
	}

	public boolean isGroupNode(Node2 node) {
		return groups.contains(node);
	}

	public boolean isFolderNode(Node2 node) {
		return folders.contains(node);
	}

	/**
	 * The children of a group in the order of the graph's nodes; the top-level nodes for null.
	 */
	public EdgeLabelData getChildren(Node2 group) {
		EdgeLabelData children = new EdgeLabelData();
		for (NodeCursor it = root.nodes(); it.ok(); it.next()) {
			if (parents.get(it.node()) == group) {
				children.add(it.node());
			}
		}
		return children;
	}

	public Node getParentNode(Node2 node) {
		return (Node) parents.get(node);
	}

	public void setParentNode(Node2 node, Node2 parent) {
		if (parent == null) {
			parents.remove(node);
		} else {
			// a node inside itself would make every walk up the hierarchy endless
			for (Object p = parent; p != null; p = parents.get(p)) {
				if (p == node) {
					throw new IllegalArgumentException("A node cannot lie inside itself");
				}
			}
			parents.put(node, parent);
		}
	}

	public void setParentNode(EdgeLabelData nodes, Node2 parent) {
		for (NodeCursor it = nodes.nodes(); it.ok(); it.next()) {
			setParentNode(it.node(), parent);
		}
	}

	/**
	 * The node representing an inner graph in its parent: none, as every node lies in the root.
	 */
	public Node getAnchorNode(Settings graph) {
		return null;
	}

	/**
	 * The deepest group holding all the nodes (not counting the nodes themselves); null for the
	 * root.
	 */
	public Node getNearestCommonAncestor(EdgeLabelData nodes) {
		List common = null;
		for (NodeCursor it = nodes.nodes(); it.ok(); it.next()) {
			List ancestors = new ArrayList();
			for (Object p = parents.get(it.node()); p != null; p = parents.get(p)) {
				ancestors.add(p);
			}
			if (common == null) {
				common = ancestors;
			} else {
				common.retainAll(ancestors);
			}
		}
		return common == null || common.isEmpty() ? null : (Node) common.get(0);
	}

	public Settings getInnerGraph(Node2 folder) {
		return root;
	}

	public Node createGroupNode(Settings graph) {
		Node node = graph.createNode();
		groups.add(node);
		return node;
	}

	public Node createGroupNode(Node2 parent) {
		Node node = createGroupNode(root);
		setParentNode(node, parent);
		return node;
	}

	/**
	 * A folder is a group node that shows closed.
	 */
	public Node createFolderNode(Settings graph) {
		Node node = createGroupNode(graph);
		folders.add(node);
		return node;
	}

	public Node createFolderNode(Node2 parent) {
		Node node = createFolderNode(root);
		setParentNode(node, parent);
		return node;
	}

	public Edge createEdge(Node2 source, Node2 target) {
		return root.createEdge(source, target);
	}

	public boolean isInterEdge(Edge edge) {
		return false;
	}

	public Node getRealSource(Edge edge) {
		return edge.source();
	}

	public Node getRealTarget(Edge edge) {
		return edge.target();
	}

	public InterEdgeData getInterEdgeData(Edge edge) {
		InterEdgeData data = (InterEdgeData) interEdgeData.get(edge);
		if (data == null) {
			interEdgeData.put(edge, data = new InterEdgeData());
		}
		return data;
	}

	/**
	 * Properties kept for an edge across the hierarchy, such as its ports per real end node.
	 */
	public static class InterEdgeData {
		private final Map properties = new HashMap();

		public Object getProperty(String key) {
			return properties.get(key);
		}

		public void setProperty(String key, Object value) {
			properties.put(key, value);
		}
	}
}
