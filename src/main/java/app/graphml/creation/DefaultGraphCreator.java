/*
 * Creates nodes, edges and ports on the context's graph, shaped by creation properties read from
 * the context's BooleanPropertyMap service. Both createNode and createEdge cast the context graph
 * to Graph and first read the REALIZER key, so a realizer found there wins over any other
 * property.
 */
package app.graphml.creation;

import app.draw.Anchor2;
import app.draw.Connector;
import app.draw.Graph;
import app.draw.Port;
import app.geometry.Point2;
import app.graphml.deserial.BooleanPropertyMap;
import app.graphml.deserial.CreationPropertyKeys;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.NodeCreator;

/**
 * Default implementation of {@link app.graphml.deserial.NodeCreator}.
 */
public class DefaultGraphCreator implements NodeCreator {

	public app.graph.Node2 createNode( DeserializationContext ctx ) {
		Graph g = (Graph)ctx.getGraph();
		BooleanPropertyMap bpmap = (BooleanPropertyMap)ctx.getService(BooleanPropertyMap.class);
		Anchor2 realizer = (Anchor2)bpmap.get(CreationPropertyKeys.REALIZER);
		if( realizer != null ) {
			return g.createNode(realizer);
		}
		// Reached only without a realizer; the layout point gives both place and size, e.g. x=10,
		// y=20, width=30, height=40 creates the node at (10, 20) and then sizes it 30 by 40.
		Point2 layout = (Point2)bpmap.get(CreationPropertyKeys.NODE_LAYOUT);
		if( layout != null ) {
			app.graph.Node2 n = g.createNode(layout.getX(), layout.getY());
			g.setSize(n, layout.getWidth(), layout.getHeight());
			return n;
		}
		// With neither property present a plain default node is created.
		return g.createNode();
	}

	public app.graph.Edge createEdge( DeserializationContext ctx, app.graph.Node2 s, app.graphml.NodeData sd, app.graph.Node2 t, app.graphml.NodeData td ) {
		Graph g = (Graph)ctx.getGraph();
		BooleanPropertyMap bpmap = (BooleanPropertyMap)ctx.getService(BooleanPropertyMap.class);
		Connector connector = (Connector)bpmap.get(CreationPropertyKeys.REALIZER);
		return connector != null ? g.createEdge(s, t, connector) : g.createEdge(s, t);
	}

	public app.graphml.NodeData createPort( DeserializationContext ctx, app.graph.Node2 e ) {
		// Each call returns a fresh Port; the node argument is not used.
		return new Port();
	}

}
