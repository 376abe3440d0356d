/*
 * Creates edge realizers from elements. handle accepts element nodes whose requested type can hold
 * a Connector. find picks a serializer by local name and namespace from the handler's list, and
 * that serializer creates the realizer and then fills it. When nothing matches, a null requested
 * type yields no value; otherwise an enabled ignore flag selects the fallback serializer, and
 * without the flag reading fails.
 */
package app.graphml.creation;

import app.draw.Connector;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationEvent;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.DeserializationListener;

import org.w3c.dom.Node;

/**
 * Reads an edge realizer element through the first registered edge realizer serializer of the
 * element's name and namespace.
 */
public class EdgeRealizerDeserializer implements DeserializationListener {
	/**
	 * Its edgeRealizerSerializers list is searched in order, so for a shared name and namespace
	 * the earlier entry wins.
	 */
	final GraphmlHandler handler;

	public EdgeRealizerDeserializer(GraphmlHandler handler) {
		this.handler = handler;
	}

	public void handle(DeserializationEvent event) throws DeserializationException {
		Node element = event.getNode();
		if (element.getNodeType() != Node.ELEMENT_NODE || !accepts(event.getType())) {
			return;
		}
		DeserializationContext context = event.getContext();
		EdgeRealizerSerializer serializer = find(element, event.getType(), context);
		if (serializer == null) {
			// find returns null only when no type was requested, so the event stays without a
			// value.
			return;
		}
		Connector realizer = serializer.createRealizer(element, context);
		// Creation and parsing are separate because parseRealizer fills an existing instance,
		// which may be a copy of the graph's default.
		serializer.parseRealizer(realizer, element, context);
		event.setValue(realizer);
	}

	static boolean accepts(Class type) {
		// A null type accepts anything. Otherwise the requested type must be Connector or a
		// supertype; for example Object.class passes.
		return type == null || type.isAssignableFrom(Connector.class);
	}

	EdgeRealizerSerializer find(Node element, Class type, DeserializationContext context) throws DeserializationException {
		for (Object entry : handler.edgeRealizerSerializers) {
			EdgeRealizerSerializer serializer = (EdgeRealizerSerializer) entry;
			if (serializer.getElementName().equals(element.getLocalName()) && serializer.getNamespaceUri().equals(element.getNamespaceURI())) {
				return serializer;
			}
		}
		if (type == null) {
			return null;
		}
		// Only reached when a type was requested and no registered serializer matched.
		if (ColorCodec.isEnabled(context, "y.io.graphml.input.DeserializationProperties.IGNORE_UNKNOWN_REALIZERS")) {
			return FallbackEdgeRealizerSerializer.getInstance();
		}
		throw new DeserializationException("Unknown edge realizer " + element.getLocalName());
	}
}
