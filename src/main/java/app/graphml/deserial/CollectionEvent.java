package app.graphml.deserial;

import java.util.EventObject;
import java.util.List;

import org.w3c.dom.Element;

/**
 * An event dispatched whenever the deserialization process reaches a specific element,
 * indicating that it is permitted to fill in one or more additional
 * {@link app.graphml.deserial.NodeHandler} instances.
 * Adding an item automatically marks the event as consumed.
 */
public final class CollectionEvent extends EventObject {
	private final DeserializationContext context;
	private final Element element;
	/**
	 * The caller's list is kept as given, so added handlers show up in it directly.
	 */
	private final List items;
	private boolean handled;

	/**
	 * Creates a new deserialization event.
	 * @param source     the object that reported the event.
	 * @param context the current deserialization context.
	 * @param element       the current element to process.
	 * @param handlers   a list that can absorb new handlers.
	 */
	public CollectionEvent( Object source, DeserializationContext context, Element element, List handlers ) {
		super(source);
		this.context = context;
		this.element = element;
		this.items = handlers;
	}

	/**
	 * Adds the given handler to the list of handlers and marks this event as handled.
	 * @param handler the handler to add.
	 */
	public void addItem( NodeHandler handler ) {
		// The flag is set before the add, so it stays true even if items.add throws.
		setHandled(true);
		items.add(handler);
	}

	/**
	 * Returns the current element.
	 * @return the currently active root element.
	 */
	public Element getElement() {
		return element;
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
		// Resetting to false leaves any handlers already added in the list.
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
	 * The key element handlers are collected for, as getElement returns it.
	 */
	public Element getKeyDefinition() {
		return getElement();
	}

	/**
	 * Adds the handler as addItem does.
	 */
	public void addHandler( NodeHandler handler ) {
		addItem(handler);
	}
}
