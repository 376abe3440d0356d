package app.graphml;

/**
 * Marker for a port handle that is created while reading a node.
 */
public interface NodeData {
}
