package app.graphml.deserial;

import java.util.EventObject;

import org.w3c.dom.Node;

/**
 * An event dispatched whenever the deserialization process reaches a specific node.
 * This combines both reading and writing of values in a single event instance.
 */
public final class DeserializationEvent extends EventObject {
	private final DeserializationContext context;
	private final Node node;
	private final Class type;
	private Object value;
	private boolean handled;

	/**
	 * Creates a new deserialization event with no specific value type.
	 * @param source     the object that reported the event.
	 * @param ctx the current context
	 * @param node       the current node to process.
	 */
	public DeserializationEvent( Object source, DeserializationContext ctx, Node node ) {
		this(source, ctx, node, null);
	}

	/**
	 * Creates a new deserialization event with the given type information.
	 * @param source     the object that reported the event.
	 * @param ctx the current context
	 * @param node       the current node to process.
	 * @param type       the most specific value type to return, or <code>null</code>.
	 */
	public DeserializationEvent( Object source, DeserializationContext ctx, Node node, Class type ) {
		super(source);
		this.context = ctx;
		this.node = node;
		this.type = type;
	}

	/**
	 * Returns an envisioned return value type.
	 * @return the most specific value type to return, or <code>null</code>.
	 */
	public Class getType() {
		return type;
	}

	/**
	 * Returns the value defined by the most recent handler.
	 * @return the return value.
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * Defines the value that is being returned.
	 * This automatically marks the event as consumed.
	 * @param value the actual value.
	 * @throws IllegalArgumentException if the value type does not conform to the current type specification.
	 */
	public void setValue( Object value ) {
		// A null type or a null value skips the check, so null is always accepted. On a mismatch
		// the exception is thrown before value or handled change.
		if( type != null && value != null ) {
			if( !type.isInstance(value) ) {
				throw new IllegalArgumentException("Value needs to be of type " + type + ", but encountered " + value.getClass());
			}
		}
		this.value = value;
		// Any successful setValue marks the event handled, even for null. A later call overwrites
		// the earlier value.
		setHandled(true);
	}

	/**
	 * Returns whether a handler has considered this event and consumed it.
	 * @return <code>true</code> if the given handler has finished processing this event.
	 */
	public boolean isHandled() {
		return handled;
	}

	/**
	 * Set the handled flag.
	 * @param handled signals that this event was considered and treated.
	 */
	public void setHandled( boolean handled ) {
		// Setting false does not clear a value that is already stored.
		this.handled = handled;
	}

	/**
	 * Returns the current deserialization context.
	 * @return the current deserialization context.
	 */
	public DeserializationContext getContext() {
		return context;
	}

	/**
	 * Returns the node to process.
	 * @return the current node.
	 */
	public Node getNode() {
		return node;
	}
}
