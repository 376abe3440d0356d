package app.graphml.creation;

import java.util.Iterator;

import app.draw.grouping.LabelLayouter;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.TypeMapper;

/**
 * Adapter to short-circuit a {@link app.graphml.serialize.GraphModel} to a given {@link app.draw.grouping.LabelLayouter}.
 */
public class GraphAccessAdapter implements TypeMapper {

	private LabelLayouter graph;
	private app.base.Settings rootNode;

	public GraphAccessAdapter( LabelLayouter d ) {
		this(d, d.getRootGraph());
	}

	public GraphAccessAdapter( LabelLayouter d, app.base.Settings r ) {
		graph = d;
		rootNode = r;
	}

	public boolean accepts( GraphModel sm, app.base.Node2 nd ) {
		// Only group nodes are treated as having nested content.
		return graph.isGroupNode(nd);
	}

	public app.base.EdgeLabelData createTarget( GraphModel sm, app.base.Node2 nd ) {
		return new app.base.EdgeLabelData(graph.getChildren(nd));
	}

	public app.base.Node2 createSource( GraphModel sm ) {
		// Navigation starts at the anchor node of the root given at construction.
		return graph.getAnchorNode(rootNode);
	}

	public app.base.Node2 createLabel( GraphModel sm, app.base.Node2 nd ) {
		return graph.getParentNode(nd);
	}

	/**
	 * Returns the nearest common ancestor of both nodes in the layouter's hierarchy.
	 */
	public app.base.Node2 combine( GraphModel sm, app.base.Node2 nx, app.base.Node2 ny ) {
		app.base.EdgeLabelData l = new app.base.EdgeLabelData();
		l.add(nx);
		l.add(ny);
		return graph.getNearestCommonAncestor(l);
	}

	public app.base.EdgeAction createStyle( GraphModel sm, app.base.Settings g ) {
		LabelLayouter d = LabelLayouter.forGraph(g);
		// The second enclosing object is inspected only when there are more than two. Inside a
		// folder the graph's nodes are returned, under any other parent none, and at top level the
		// nodes of the model's graph.
		if( sm.getNodes().size() > 2 ) {
			Iterator nc = sm.getNodes().iterator();
			nc.next();
			if(d.isFolderNode((app.base.Node2)nc.next()) ) {
					return new app.base.EdgeAction(g.nodes());
				}
			else {
				return new app.base.EdgeAction();
			}
		}
		else {
			return new app.base.EdgeAction(sm.getGraph().nodes());
		}
	}

	public app.base.Settings createChild( GraphModel sm, app.base.Node2 nd ) {
		// A folder maps to its inner graph. Any other node stays in the model's graph.
		return graph.isFolderNode(nd) ? graph.getInnerGraph(nd) : sm.getGraph();
	}

	public app.base.Node2 createValue( GraphModel sm, app.base.Edge eg ) {
		// For an inter-edge the real endpoints are reported, not the ones inside this graph.
		return graph.isInterEdge(eg) ? graph.getRealSource(eg) : eg.source();
	}

	public app.base.Node2 createBoundValue( GraphModel sm, app.base.Edge eg ) {
		return graph.isInterEdge(eg) ? graph.getRealTarget(eg) : eg.target();
	}

}
