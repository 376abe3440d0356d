/*
 * Single shared CreationListener whose four callbacks all do nothing, for use where a listener is
 * required but no reaction is wanted; the class is package-private.
 */
package app.graphml.deserial;

class NoOpCreationListener implements CreationListener {

	public static final NoOpCreationListener INSTANCE = new NoOpCreationListener();

	public void onGraphEvent( app.graph.Settings graph, String eventKey, DeserializationContext context ) {
		// noop on purpose
	}

	public void onNodeEvent( app.graph.Node2 node, String eventKey, DeserializationContext context ) {
		// noop on purpose
	}

	public void onEdgeEvent( app.graph.Edge edge, String eventKey, DeserializationContext context ) {
		// noop on purpose
	}

	public void onItemEvent( app.graphml.NodeData item, String eventKey, DeserializationContext context ) {
		// noop on purpose
	}

}
