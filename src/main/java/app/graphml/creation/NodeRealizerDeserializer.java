package app.graphml.creation;

import app.draw.Anchor2;
import app.draw.Graph;
import app.graph.Node2;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationEvent;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.DeserializationListener;

import org.w3c.dom.Node;

/**
 * Reads a node realizer element through the first registered node realizer serializer of the
 * element's name and namespace, and binds the realizer to the node being read.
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
		Flags serializer = find(element, context);
		if (serializer == null) {
			return;
		}
		Anchor2 realizer = serializer.createRealizer(element, context);
		serializer.readRealizer(realizer, element, context);
		bind(context, realizer);
		event.setValue(realizer);
	}

	static boolean accepts(Class type) {
		return type == null || type.isAssignableFrom(Anchor2.class);
	}

	/**
	 * The serializer of the element; the fallback for an unknown element when unknown realizers
	 * are ignored; null for elements that are no realizer.
	 */
	Flags find(Node element, DeserializationContext context) throws DeserializationException {
		for (Object entry : handler.elementSerializers) {
			Flags serializer = (Flags) entry;
			if (serializer.getElementName().equals(element.getLocalName()) && serializer.getNamespaceUri().equals(element.getNamespaceURI())) {
				return serializer;
			}
		}
		if (!Flags.NS.equals(element.getNamespaceURI()) || !element.getLocalName().endsWith("Node") && !element.getLocalName().endsWith("NodeRealizer")) {
			return null;
		}
		if (ColorCodec.isEnabled(context, "y.io.graphml.input.DeserializationProperties.IGNORE_UNKNOWN_REALIZERS")) {
			return FallbackNodeRealizerSerializer.getInstance();
		}
		throw new DeserializationException("Unknown node realizer " + element.getLocalName());
	}

	/**
	 * Sets the realizer on the node the context is reading (the node graphics handler stores
	 * nothing itself).
	 */
	static void bind(DeserializationContext context, Anchor2 realizer) {
		if (context.getValue() instanceof Node2 && context.getGraph() instanceof Graph) {
			((Graph) context.getGraph()).setRealizer((Node2) context.getValue(), realizer);
		}
	}
}
