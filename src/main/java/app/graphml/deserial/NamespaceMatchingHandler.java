package app.graphml.deserial;

import org.w3c.dom.Node;

/**
 * An extension of {@link app.graphml.deserial.AbstractEventHandler AbstractEventHandler}
 * that takes care of namespace-based matching.
 * In other words, this event handler will only apply
 * where the name and the namespace of the current {@link org.w3c.dom.Node Node}
 * match the ones that are being expected.
 * @see #isNamespaceOptional
 */
public abstract class NamespaceMatchingHandler extends AbstractEventHandler {

	/**
	 * Returns the namespace URI that accepted nodes need to have.
	 * @return the namespace uri, or <code>null</code>.
	 */
	public abstract String getNamespaceUri( DeserializationContext context );

	/**
	 *
	 * @return the node name to check, or <code>null</code>
	 */
	public abstract String getNodeName( DeserializationContext context );

	/**
	 * Controls whether non-element nodes are matched by their namespace only.
	 * By default, this method returns <code>true</code>.
	 * @return <code>true</code> if the node name of non-element nodes is ignored,
	 * <code>false</code> otherwise.
	 */
	public boolean isNamespaceOptional( DeserializationContext context ) {
		return true;
	}

	/**
	 * A null node is never accepted. When the node has a namespace, only equality with
	 * getNamespaceUri decides and the name is not compared. An element without a namespace whose
	 * name equals getNodeName matches only if getNamespaceUri is null.
	 */
	public boolean accepts( DeserializationEvent event ) {
		Node nd = event.getNode();
		if( nd != null ) {
			DeserializationContext ctx = event.getContext();
			String uri = nd.getNamespaceURI();
			String accepted = getNamespaceUri(ctx);
			if( isNamespaceOptional(ctx) && nd.getNodeType() != Node.ELEMENT_NODE ||
			   !nd.getNodeName().equals(getNodeName(ctx)) || uri != null ) {
				return uri == null ? accepted == null : uri.equals(accepted);
			}
			else {
				return accepted == null;
			}
		}
		else {
			return false;
		}
	}
}
