/*
 * Answers a GraphModel's questions about node hierarchy by forwarding them to a fixed
 * LabelLayouter and root graph. The GraphModel argument is used only by getNodes and
 * getInnerGraph. Group nodes are those whose children are walked, folder nodes expose their own
 * inner graph, and inter-edges report their real endpoints instead of the edge's own source and
 * target.
 */
package app.graphml.creation;

import java.util.Iterator;

import app.draw.grouping.LabelLayouter;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.TypeMapper;

/**
 * Adapter to short-circuit a {@link app.graphml.serialize.GraphModel} to a given {@link app.draw.grouping.LabelLayouter}.
 */
public class GraphAccessAdapter implements TypeMapper {

	private LabelLayouter hierarchy;
	private app.graph.Settings rootGraph;

	public GraphAccessAdapter( LabelLayouter d ) {
		// The single-argument form takes the layouter's own root graph as root.
		this(d, d.getRootGraph());
	}

	public GraphAccessAdapter( LabelLayouter d, app.graph.Settings r ) {
		hierarchy = d;
		rootGraph = r;
	}

	public boolean accepts( GraphModel sm, app.graph.Node2 nd ) {
		return hierarchy.isGroupNode(nd);
	}

	public app.graph.EdgeLabelData getChildren( GraphModel sm, app.graph.Node2 nd ) {
		return new app.graph.EdgeLabelData(hierarchy.getChildren(nd));
	}

	public app.graph.Node2 getRoot( GraphModel sm ) {
		return hierarchy.getAnchorNode(rootGraph);
	}

	public app.graph.Node2 getParent( GraphModel sm, app.graph.Node2 nd ) {
		return hierarchy.getParentNode(nd);
	}

	public app.graph.Node2 getCommonAncestor( GraphModel sm, app.graph.Node2 nx, app.graph.Node2 ny ) {
		// The two nodes are put in a list so the layouter's list-based nearest common ancestor
		// search can serve a pair.
		app.graph.EdgeLabelData l = new app.graph.EdgeLabelData();
		l.add(nx);
		l.add(ny);
		return hierarchy.getNearestCommonAncestor(l);
	}

	public app.graph.EdgeLabelData getNodes( GraphModel sm, app.graph.Settings g ) {
		LabelLayouter d = LabelLayouter.getInstance(g);
		// With more than two values the second one is taken as the enclosing node, and only a
		// folder there exposes g's nodes, otherwise the result is empty; with two or fewer values
		// all nodes of the model's graph are returned.
		if( sm.getValues().size() > 2 ) {
			Iterator nc = sm.getValues().iterator();
			nc.next();
			if(d.isFolderNode((app.graph.Node2)nc.next()) ) {
					return new app.graph.EdgeLabelData(g.nodes());
				}
			else {
				return new app.graph.EdgeLabelData();
			}
		}
		else {
			return new app.graph.EdgeLabelData(sm.getGraph().nodes());
		}
	}

	public app.graph.Settings getInnerGraph( GraphModel sm, app.graph.Node2 nd ) {
		return hierarchy.isFolderNode(nd) ? hierarchy.getInnerGraph(nd) : sm.getGraph();
	}

	public app.graph.Node2 getSource( GraphModel sm, app.graph.Edge eg ) {
		// Inter-edges are resolved to their real endpoints through the layouter; other edges use
		// their own source and target.
		return hierarchy.isInterEdge(eg) ? hierarchy.getRealSource(eg) : eg.source();
	}

	public app.graph.Node2 getTarget( GraphModel sm, app.graph.Edge eg ) {
		return hierarchy.isInterEdge(eg) ? hierarchy.getRealTarget(eg) : eg.target();
	}

}
