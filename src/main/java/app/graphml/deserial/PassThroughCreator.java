package app.graphml.deserial;

/**
 * Implementation of {@link app.graphml.deserial.NodeCreator} that creates
 * nodes and edges directly on the context's {@link app.base.Settings graph}.
 */
public class PassThroughCreator implements NodeCreator {

	public app.graph.Node2 createNode( DeserializationContext ctx ) {
		// Creation properties are ignored, so no layout or realizer is applied.
		return ctx.getGraph().createNode();
	}

	public app.graph.Edge createEdge( DeserializationContext ctx, app.graph.Node2 source, app.graphml.NodeData sourcePort, app.graph.Node2 target, app.graphml.NodeData targetPort ) {
		return ctx.getGraph().createEdge(source, target);
	}

	public app.graphml.NodeData createPort( DeserializationContext ctx, app.graph.Node2 node ) {
		// Always null. No port object is produced.
		return null;
	}
}
