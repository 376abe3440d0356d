package app.graphml.deserial;

import java.util.EventObject;

import org.w3c.dom.Element;

/**
 * An event dispatched whenever the deserialization process reaches a specific element.
 */
public class ElementEvent extends EventObject {

	/**
	 * Both fields are final and have no setters, so an instance never changes after construction.
	 */
	private final DeserializationContext context;
	private final Element element;

	/**
	 * Creates a new deserialization event.
	 * @param source     the object that reported the event.
	 * @param ctx the current context
	 * @param element       the current element to process.
	 */
	public ElementEvent( Object source, DeserializationContext ctx, Element element ) {
		// EventObject rejects a null source with IllegalArgumentException. The context and the
		// element may be null.
		super(source);
		this.context = ctx;
		this.element = element;
	}

	/**
	 * Returns the current deserialization context.
	 * @return the current deserialization context.
	 */
	public DeserializationContext getContext() {
		return context;
	}

	/**
	 * Provides direct access to the current element.
	 * @return the current element.
	 */
	public Element getElement() {
		return element;
	}

}
