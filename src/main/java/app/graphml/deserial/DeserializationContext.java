package app.graphml.deserial;

import java.util.Collection;

import org.w3c.dom.Node;

/**
 * getNodes lists enclosing objects with the most recent first. FolderAwareCreator reads the second
 * entry as the parent node. lookup returns null for an absent key.
 */
public interface DeserializationContext extends app.graphml.Lookup {

	/**
	 * Returns the current collection of enclosing objects.
	 * @return the current objects, the most recent one first.
	 */
	Collection getNodes();

	/**
	 * Returns the current value.
	 * @return the most current value.
	 */
	Object getValue();

	/**
	 * Returns the registry.
	 * @return the registry.
	 */
	EventDispatcher getRegistry();

	/**
	 * Returns the root target graph.
	 * @return the graph.
	 */
	app.graph.Settings getGraph();

	/**
	 * Looks up an object by its symbolic identifier.
	 * @return the extra object, or <code>null</code>.
	 */
	Object lookup( Object key );

	/**
	 * Deserializes the given node using the given context and value type.
	 */
	Object deserialize( DeserializationContext context, Node node, Class type ) throws DeserializationException;

	/**
	 * Deserializes the given node using this context and no specific value type.
	 */
	Object deserializeNode( Node node ) throws DeserializationException;

}
