package app.graphml.deserial;

/**
 * A listener that gets notified of node instantiations.
 */
public interface CreationListener {

	/**
	 * evtkey names the event. NoOpCreationListener.INSTANCE is an implementation that ignores all
	 * of them.
	 */
	void onGraphEvent( app.base.Settings g, String evtkey, DeserializationContext context );

	void onNodeEvent( app.base.Node2 n, String evtkey, DeserializationContext context );

	void onEdgeEvent( app.base.Edge e, String evtkey, DeserializationContext context );

	void onItemEvent( app.graphml.NodeData item, String evtkey, DeserializationContext context );
}
