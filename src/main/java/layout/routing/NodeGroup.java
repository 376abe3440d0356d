/*
 * Treats a non-empty set of nodes as one block, represented in the environment by a new reference
 * node that copies the first node's data. place moves the block to its origin, sizes the reference
 * node to an extreme member's box, records that position and reserves grid space around it.
 * relinkEdges reattaches the linked edges to the reference node. redirectEdges restores their
 * recorded endpoints. moveContent shifts the block by however far the reference node has moved
 * since place. nodeMap and baseLocation carry state between these calls, so relinkEdges must run
 * before redirectEdges and place before moveContent.
 */
package layout.routing;

import app.geometry.Environment;
import app.geometry.LayerListener;
import app.geometry.NodeLayout;
import app.graph.Edge;
import app.graph.EdgeLabelData;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.GroupMap;
import app.geometry.Bounds;
import app.geom.Point2;
import app.util.Factory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class NodeGroup
{
	/**
	 * Reference node position at the end of place; moveContent measures movement from it.
	 */
	private Point2		baseLocation;
	private Bounds		bounds;
	private ArrayList		forwardEdges;
	private ArrayList		backwardEdges;
	private EdgeLabelData	nodes;
	private Point2		origin;
	/**
	 * Maps each relinked edge to the endpoint it had before relinkEdges; redirectEdges reads it.
	 */
	private GroupMap		nodeMap;
	private Node			referenceNode;
	private Object			owner;

	NodeGroup(Object owner, Environment environment, EdgeLabelData nodes)
	{
		if (nodes == null || nodes.isEmpty())
			throw new IllegalArgumentException("List of nodes is null or empty.");

		this.nodes = nodes;
		this.owner = owner;

		referenceNode = environment.createNode();
		environment.setNodeData(referenceNode, environment.getNodeData(nodes.firstNode()));
	}

	EdgeLabelData getNodes()
	{
		return nodes;
	}

	Node getReferenceNode()
	{
		return referenceNode;
	}

	Object getOwner()
	{
		return owner;
	}

	Bounds getBounds()
	{
		return bounds;
	}

	void setBounds(Bounds bounds)
	{
		this.bounds = bounds;
	}

	/**
	 * The list is created on first use, so getForwardEdges returns null until an edge has been
	 * added.
	 */
	void addForwardEdge(EdgeLink.Entry e)
	{
		if (forwardEdges == null)
			forwardEdges = new ArrayList();
		forwardEdges.add(e);
	}

	void addBackwardEdge(EdgeLink.Entry e)
	{
		if (backwardEdges == null)
			backwardEdges = new ArrayList();
		backwardEdges.add(e);
	}

	List getForwardEdges()
	{
		return forwardEdges;
	}

	List getBackwardEdges()
	{
		return backwardEdges;
	}

	/**
	 * Returns null rather than an empty collection when no forward link exists; every caller here
	 * tests for null.
	 */
	EdgeLabelData collectForwardSources()
	{
		if (forwardEdges != null)
		{
			EdgeLabelData collection = new EdgeLabelData();

			for (Iterator i = forwardEdges.iterator(); i.hasNext();)
			{
				EdgeLink.Entry link = (EdgeLink.Entry) i.next();
				collection.add(link.getSource());
			}

			return collection;
		} else
		{
			return null;
		}
	}

	EdgeLabelData collectBackwardTargets()
	{
		if (backwardEdges != null)
		{
			EdgeLabelData collection = new EdgeLabelData();

			for (Iterator i = backwardEdges.iterator(); i.hasNext();)
			{
				EdgeLink.Entry link = (EdgeLink.Entry) i.next();
				collection.add(link.getTarget());
			}

			return collection;
		} else
		{
			return null;
		}
	}

	Point2 getOrigin()
	{
		return origin;
	}

	void setOrigin(Point2 origin)
	{
		this.origin = origin;
	}

	/**
	 * If origin is null, no shift is done.
	 */
	void place(Environment mapper, byte base)
	{
		if (origin != null)
		{
			// The shift puts the first node on the origin. With origin (100, 50) and the first
			// node at (40, 20), everything moves by (60, 30).
			double dx = origin.getX() - mapper.getX(nodes.firstNode());
			double dy = origin.getY() - mapper.getY(nodes.firstNode());
			translateAll(mapper, dx, dy);
		}

		// The base policy picks which extreme member lends its box to the reference node.
		NodeLayout size = mapper.getBox(findReferenceNode(mapper, base));
		mapper.setSize(referenceNode, size.getWidth(), size.getHeight());
		mapper.setLocation(referenceNode, size.getX(), size.getY());

		baseLocation = new Point2(mapper.getX(referenceNode), mapper.getY(referenceNode));

		new GridRouter().route(mapper, referenceNode);
	}

	// policy: 0 = topmost, 1 = leftmost, 2 = bottommost, otherwise rightmost node
	private Node findReferenceNode(Environment mapper, byte policy)
	{
		if (policy == 0)
		{
			double low = Double.MAX_VALUE;
			Node node = null;

			for (NodeCursor nc = getNodes().nodes(); nc.ok();
			nc.next())
			{
				double y = mapper.getY(nc.node());
				if (y < low)
				{
					low = y;
					node = nc.node();
				}
			}

			return node;
		} else if (policy == 2)
		{
			double high = -Double.MAX_VALUE;
			Node node = null;

			for (NodeCursor nc = getNodes().nodes(); nc.ok();
			nc.next())
			{
				NodeLayout size = mapper.getBox(nc.node());
				double bottom = size.getY() + size.getHeight();
				if (bottom > high)
				{
					high = bottom;
					node = nc.node();
				}
			}

			return node;
		} else if (policy == 1)
		{
			double low = Double.MAX_VALUE;
			Node node = null;

			for (NodeCursor nc = getNodes().nodes(); nc.ok();
			nc.next())
			{
				double x = mapper.getX(nc.node());
				if (x < low)
				{
					low = x;
					node = nc.node();
				}
			}

			return node;
		} else
		{
			double high = -Double.MAX_VALUE;
			Node node = null;

			for (NodeCursor nc = getNodes().nodes(); nc.ok(); nc.next())
			{
				NodeLayout size = mapper.getBox(nc.node());
				double right = size.getX() + size.getWidth();
				if (right > high)
				{
					high = right;
					node = nc.node();
				}
			}

			return node;
		}
	}

	/**
	 * Only the first out edge of each forward source, and the first in edge of each backward
	 * target, are moved. Calling again replaces nodeMap.
	 */
	void relinkEdges(Environment mapper)
	{
		nodeMap = Factory.createMap();

		EdgeLabelData sources = collectForwardSources();
		if (sources != null)
		{
			for (NodeCursor i = sources.nodes(); i.ok(); i.next())
			{
				Node node = i.node();
				Edge e = node.firstOutEdge();
				nodeMap.set(e, node);
				// The endpoint is read before changeEdge and set again after it, so the edge keeps
				// its drawn end point after gaining a new endpoint node.
				Point2 sourcePoint = mapper.getSourcePoint(e);
				mapper.changeEdge(e, referenceNode, e.target());
				mapper.setSourcePoint(e, sourcePoint);
			}
		}

		EdgeLabelData targets = collectBackwardTargets();
		if (targets != null)
		{
			for (NodeCursor i = targets.nodes(); i.ok(); i.next())
			{
				Node node = i.node();
				Edge e = node.firstInEdge();
				nodeMap.set(e, node);
				Point2 targetPoint = mapper.getTargetPoint(e);
				mapper.changeEdge(e, e.source(), referenceNode);
				mapper.setTargetPoint(e, targetPoint);
			}
		}
	}

	// Moves every edge at the reference node back to the endpoint recorded in relinkEdges.
	void redirectEdges(Environment mapper)
	{
		if (nodeMap == null || referenceNode == null)
			throw new IllegalStateException(
					"No reference node or original endpoint information for redirecting edges found");

		Node other;
		while (referenceNode.firstOutEdge() != null)
		{
			Edge e = referenceNode.firstOutEdge();
			other = (Node) nodeMap.get(e);
			if (other != null)
				mapper.changeEdge(e, other, e.target());
			else
				throw new IllegalStateException("Did not find original source for edge " + e);
		}

		while (referenceNode.firstInEdge() != null)
		{
			Edge e = referenceNode.firstInEdge();
			other = (Node) nodeMap.get(e);
			if (other != null)
				mapper.changeEdge(e, e.source(), other);
			else
				throw new IllegalStateException("Did not find original target for edge" + e);
		}
	}

	/**
	 * If the reference node moved from a base of (200, 80) to (230, 70), every member moves by
	 * (30, -10).
	 */
	void moveContent(Environment mapper)
	{
		if (referenceNode == null || baseLocation == null)
			throw new IllegalStateException("No reference node/location to base movement of content nodes on");

		double dx = mapper.getX(referenceNode) - baseLocation.getX();
		double dy = mapper.getY(referenceNode) - baseLocation.getY();
		translateAll(mapper, dx, dy);
	}

	/**
	 * The sources of forward links and the targets of backward links move together with the group
	 * nodes.
	 */
	private void translateAll(Environment mapper, double dx, double dy)
	{
		EdgeLabelData items = new EdgeLabelData();
		items.addAll(nodes);

		EdgeLabelData forwards = collectForwardSources();
		if (forwards != null)
			items.addAll(forwards);

		EdgeLabelData backwards = collectBackwardTargets();
		if (backwards != null)
			items.addAll(backwards);

		LayerListener.move(mapper, items.nodes(), dx, dy);
	}
}
