package app.graphml.deserial;

/**
 * Abstraction to instantiate nodes and associate edges.
 */
public interface NodeCreator {

	/**
	 * Creates a node instance.
	 *
	 * @param context the current context
	 * @return a node instance.
	 */
	app.graph.Node2 createNode( DeserializationContext context );

	/**
	 * Connects two nodes.
	 *
	 * @param context the current context
	 * @param source     the source node.
	 * @param sourcePort the port attached to <code>source</code> or <code>null</code>.
	 * @param target     the target node.
	 * @param targetPort the port attached to <code>target</code> or <code>null</code>.
	 * @return a new edge.
	 */
	app.graph.Edge createEdge( DeserializationContext context, app.graph.Node2 source, app.graphml.NodeData sourcePort, app.graph.Node2 target, app.graphml.NodeData targetPort );

	/**
	 * Processes a port information and returns a suitable instance.
	 *
	 * @param context the current context
	 * @param node the node the port belongs to.
	 * @return a port instance.
	 */
	app.graphml.NodeData createPort( DeserializationContext context, app.graph.Node2 node );
}
