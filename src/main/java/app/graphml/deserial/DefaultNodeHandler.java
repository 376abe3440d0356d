/*
 * Reads a value from an XML node, either through a configured DeserializationListener or through
 * the context's own deserialize, and stores it in the inherited map. With rawNode false the first
 * content child is read instead of the node itself, and nodeClass is the expected value type.
 */
package app.graphml.deserial;

import org.w3c.dom.Node;

/**
 * An {@link NodeHandler} that maps nodes to other values.
 */
public class DefaultNodeHandler extends MapBackedHandler {

	private DeserializationListener handler;
	private Class nodeClass;
	private boolean rawNode;

	public boolean isRawNode() {
		return rawNode;
	}

	public void setRawNode( boolean rawNode ) {
		this.rawNode = rawNode;
	}

	public DefaultNodeHandler() {
		this(null);
	}

	public DefaultNodeHandler( DeserializationListener handler ) {
		this.handler = handler;
	}

	public DeserializationListener getHandler() {
		return handler;
	}

	public void setHandler( DeserializationListener handler ) {
		this.handler = handler;
	}

	public Class getNodeClass() {
		return nodeClass;
	}

	public void setNodeClass( Class nodeClass ) {
		this.nodeClass = nodeClass;
	}

	protected Object deserializeValue( DeserializationContext context, Node nd ) throws DeserializationException {
		Node selected = selectNode(context, nd);
		// The event's setValue rejects a value that is not a nodeClass instance, and a listener
		// that leaves the event unhandled causes a DeserializationFailure; without a listener or
		// selected node the context deserializes instead.
		if( handler != null && selected != null ) {
			DeserializationEvent de = new DeserializationEvent(this, context, selected, nodeClass);
			handler.handle(de);
			if( de.isHandled() ) {
				return de.getValue();
			}
			throw new DeserializationFailure("Could not deserialize " + nd);
		}
		else {
			return context.deserialize(context, selected, nodeClass);
		}
	}

	protected Node selectNode( DeserializationContext ctx, Node nd ) throws DeserializationException {
		return rawNode ? nd : XmlNodes.findFirstContent(nd);
	}
}
