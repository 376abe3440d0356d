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
	 * @param nsrc     the source node.
	 * @param np       the port attached to <code>nsrc</code> or <code>null</code>.
	 * @param ntgt     the target node.
	 * @param tp       the port attached to <code>ntgt</code> or <code>null</code>.
	 * @return a new edge.
	 */
	app.graph.Edge createEdge( DeserializationContext context, app.graph.Node2 nsrc, app.graphml.NodeData np, app.graph.Node2 ntgt, app.graphml.NodeData tp );

	/**
	 * Processes a port information and returns a suitable instance.
	 *
	 * @param context the current context
	 * @param obj the object being connected by a port.
	 * @return a port instance.
	 */
	app.graphml.NodeData createPort( DeserializationContext context, app.graph.Node2 obj );
}
