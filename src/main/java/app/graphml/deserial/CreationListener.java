package app.graphml.deserial;

/**
 * A listener that gets notified of node instantiations.
 */
public interface CreationListener {

	/**
	 * evtkey names the event. NoOpCreationListener.INSTANCE is an implementation that ignores all
	 * of them.
	 */
	void onGraphEvent( app.graph.Settings g, String evtkey, DeserializationContext context );

	void onNodeEvent( app.graph.Node2 n, String evtkey, DeserializationContext context );

	void onEdgeEvent( app.graph.Edge e, String evtkey, DeserializationContext context );

	void onItemEvent( app.graphml.NodeData item, String evtkey, DeserializationContext context );
}
