package app.graphml.deserial;

/**
 * A service that can be used to lookup well-known graph-relationships.
 */
public interface GraphAccessor {

	/**
	 * Returns a node for a given id.
	 * @param context the current context.
	 *
	 * @param name the name of the node to look up.
	 * @return a node instance, or <code>null</code>.
	 */
	app.graph.Node2 getNode( DeserializationContext context, String name );

	/**
	 * Returns a graph for a given id.
	 * @param context the current context.
	 *
	 * @param name the name of the graph to look up.
	 * @return a graph instance, or <code>null</code>.
	 */
	app.graph.Settings getGraph( DeserializationContext context, String name );

	/**
	 * Returns a port.
	 * @param context the current context.
	 * @param type the first key to look up.
	 * @param name the name to look up.
	 * @return a port instance, or <code>null</code>.
	 */
	app.graphml.NodeData getPort( DeserializationContext context, String type, String name );

	/**
	 * Returns an edge instance.
	 * @param context the current context.
	 * @param name the name to look up.
	 * @return the edge, or <code>null</code>.
	 */
	app.graph.Edge getEdge( DeserializationContext context, String name );
}
