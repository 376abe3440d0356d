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

	public app.graph.Edge createEdge( DeserializationContext ctx, app.graph.Node2 s, app.graphml.NodeData sd, app.graph.Node2 t, app.graphml.NodeData td ) {
		return ctx.getGraph().createEdge(s, t);
	}

	public app.graphml.NodeData createPort( DeserializationContext ctx, app.graph.Node2 e ) {
		// Always null. No port object is produced.
		return null;
	}
}
