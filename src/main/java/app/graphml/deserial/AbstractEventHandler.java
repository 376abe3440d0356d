package app.graphml.deserial;

import org.w3c.dom.Node;

/**
 * A base implementation of a {@link DeserializationListener} that
 * consumes events only under some {@link #accepts(DeserializationEvent) conditions}.
 * If such an event has been consumed, the value returned by the {@link #deserialize(org.w3c.dom.Node, DeserializationContext) deserialize}
 * method is set on the event.
 */
public abstract class AbstractEventHandler implements DeserializationListener {

	/**
	 * Accepts the event and sets a value if the handler is
	 * {@link #accepts(DeserializationEvent) considered appropriate}.
	 * @param event the event to inspect.
	 * @throws DeserializationException if the event can not be read.
	 */
	public void handle( DeserializationEvent event ) throws DeserializationException {
		// An event that is not accepted is left untouched for other listeners. An accepted one
		// becomes handled even if deserialize returns null. If deserialize throws, the event stays
		// unhandled.
		if( accepts(event) ) {
			event.setValue(deserialize(event.getNode(), event.getContext()));
		}
	}

	/**
	 * Returns the deserialized value from a given node.
	 * This method will be called if {@link #handle(DeserializationEvent) handling}
	 * of this event is being considered.
	 * @param nd the node to be deserialized.
	 * @param ctx the current context
	 * @return a value instance to be used.
	 * @throws DeserializationException if the node can not be read.
	 * @see #accepts(DeserializationEvent)
	 * @see #handle(DeserializationEvent)
	 */
	public abstract Object deserialize( Node nd, DeserializationContext ctx ) throws DeserializationException;

	/**
	 * Returns whether the given event is being handled.
	 * @param event the event to be considered,
	 * @return <code>true</code> if this handler absorbs this event.
	 */
	public abstract boolean accepts( DeserializationEvent event );

}
