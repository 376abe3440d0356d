package app.graphml.creation;

import app.draw.Anchor2;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationEvent;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.DeserializationListener;

import org.w3c.dom.Node;

/**
 * Reads a node realizer element through the first registered node realizer serializer of the
 * element's name and namespace.
 */
public class NodeRealizerDeserializer implements DeserializationListener {
	final GraphmlHandler handler;

	public NodeRealizerDeserializer(GraphmlHandler handler) {
		this.handler = handler;
	}

	public void handle(DeserializationEvent event) throws DeserializationException {
		Node element = event.getNode();
		if (element.getNodeType() != Node.ELEMENT_NODE || !accepts(event.getType())) {
			return;
		}
		DeserializationContext context = event.getContext();
		Flags serializer = find(element, event.getType(), context);
		if (serializer == null) {
			return;
		}
		Anchor2 realizer = serializer.createRealizer(element, context);
		serializer.readRealizer(realizer, element, context);
		event.setValue(realizer);
	}

	static boolean accepts(Class type) {
		return type == null || type.isAssignableFrom(Anchor2.class);
	}

	/**
	 * The serializer of the element; for an unknown element asked for as a realizer, the fallback
	 * when unknown realizers are ignored; null for other elements.
	 */
	Flags find(Node element, Class type, DeserializationContext context) throws DeserializationException {
		for (Object entry : handler.nodeRealizerSerializers) {
			Flags serializer = (Flags) entry;
			if (serializer.getElementName().equals(element.getLocalName()) && serializer.getNamespaceUri().equals(element.getNamespaceURI())) {
				return serializer;
			}
		}
		if (type == null) {
			return null;
		}
		if (ColorCodec.isEnabled(context, "y.io.graphml.input.DeserializationProperties.IGNORE_UNKNOWN_REALIZERS")) {
			return FallbackNodeRealizerSerializer.getInstance();
		}
		throw new DeserializationException("Unknown node realizer " + element.getLocalName());
	}
}
