package layout.routing;

import app.geometry.Environment;
import app.geometry.PortRouter;
import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.EdgeLabelData;
import app.graph.Node;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.util.GraphHider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lets a layouter treat a group of nodes as one node. A reference node takes the place of the
 * group and reserves the group's area; the edges between the group and the other nodes move onto
 * it while the layouter runs with the group hidden. Then the group follows the reference node, the
 * edges go back to their group nodes and the reference node is removed.
 */
public class EdgeLink
{
	/**
	 * An edge between the group and another node, by its two ends.
	 */
	static class Entry
	{
		private final Node	source;
		private final Node2	target;

		Entry(Node source, Node2 target)
		{
			this.source = source;
			this.target = target;
		}

		Node getSource()
		{
			return source;
		}

		Node2 getTarget()
		{
			return target;
		}
	}

	/**
	 * Runs <code>layouter</code> on <code>env</code> with the group <code>members</code> standing in
	 * as one node sized after its topmost member.
	 */
	public void apply(Environment env, EdgeLabelData members, PortRouter layouter)
	{
		NodeGroup group = new NodeGroup(this, env, members);
		List inner = new ArrayList();
		for (EdgeIterator ec = env.edges(); ec.ok(); ec.next())
		{
			Edge e = ec.edge();
			boolean fromGroup = members.contains(e.source());
			boolean toGroup = members.contains(e.target());
			if (fromGroup && !toGroup)
				group.addForwardEdge(new Entry(e.source(), e.target()));
			else if (toGroup && !fromGroup)
				group.addBackwardEdge(new Entry(e.source(), e.target()));
			else if (toGroup)
				inner.add(e);
		}

		// the reference node reserves the area of the group alone
		EdgeLabelData others = new EdgeLabelData();
		for (NodeCursor nc = env.nodes(); nc.ok(); nc.next())
		{
			if (!members.contains(nc.node()) && nc.node() != group.getReferenceNode())
				others.add(nc.node());
		}
		GraphHider hider = new GraphHider(env);
		hider.hide(others);
		group.place(env, (byte) 0);
		hider.unhideAll();

		// the edges inside the group are set aside while the first edges of each member move onto
		// the reference node, so that these are the edges to the other nodes
		for (Iterator it = inner.iterator(); it.hasNext();)
			env.hideEdge((Edge) it.next());
		group.relinkEdges(env);
		for (Iterator it = inner.iterator(); it.hasNext();)
			env.unhideEdge((Edge) it.next());
		hider.hide(members);
		layouter.doLayout(env);
		hider.unhideAll();

		group.moveContent(env);
		group.redirectEdges(env);
		env.removeNode(group.getReferenceNode());
	}
}
