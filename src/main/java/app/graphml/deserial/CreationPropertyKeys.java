package app.graphml.deserial;

/**
 * The constant strings are the keys themselves and must match between writers and readers. Only
 * the two flags are read with getBoolean. REALIZER holds an Anchor2 for nodes and a Connector for
 * edges.
 */
public interface CreationPropertyKeys {

	/**
	 * Boolean property key that signals that a node is to be instantiated as group.
	 */
	String IS_GROUP_NODE = "y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE";

	/**
	 * Boolean property key that signals that a node is to be instantiated as folder.
	 */
	String IS_FOLDER_NODE = "y.io.graphml.input.CreationPropertyKeys.IS_FOLDER_NODE";

	/**
	 * Property key that transports node layout information.
	 */
	String NODE_LAYOUT = "y.io.graphml.input.CreationPropertyKeys.NODE_LAYOUT";

	/**
	 * Property key that transports realizer information.
	 */
	String REALIZER = "y.io.graphml.input.CreationPropertyKeys.REALIZER";

	/**
	 * Property key that transports the direction information
	 * of an edge.
	 */
	String EDGE_DIRECTEDNESS = "y.io.graphml.input.CreationPropertyKeys.EDGE_DIRECTEDNESS";

	/**
	 * Property key that transports the id information (if any was present).
	 */
	String NODE_ID = "y.io.graphml.input.CreationPropertyKeys.NODE_ID";

	String NODE_PORTS = "y.io.graphml.input.CreationPropertyKeys.NODE_PORTS";

	String SOURCE_PORT = "y.io.graphml.input.CreationPropertyKeys.SOURCE_PORT";
	String TARGET_PORT = "y.io.graphml.input.CreationPropertyKeys.TARGET_PORT";
}
