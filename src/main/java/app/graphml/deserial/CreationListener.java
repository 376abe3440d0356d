package app.graphml.deserial;

/**
 * A listener that gets notified of node instantiations.
 */
public interface CreationListener {

	/**
	 * eventKey names the event. NoOpCreationListener.INSTANCE is an implementation that ignores all
	 * of them.
	 */
	void onGraphEvent( app.graph.Settings graph, String eventKey, DeserializationContext context );

	void onNodeEvent( app.graph.Node2 node, String eventKey, DeserializationContext context );

	void onEdgeEvent( app.graph.Edge edge, String eventKey, DeserializationContext context );

	void onItemEvent( app.graphml.NodeData item, String eventKey, DeserializationContext context );
}
