package app.layout;

import app.graph.Node;

/**
 * Creates a {@link LayeredGraph} for a node.
 */
interface NodeWrapperFactory {
	/**
	 * Yields a LayeredGraph for the given node; whether instances are shared is left to the
	 * implementation.
	 */
	LayeredGraph wrap(Node v);
}
