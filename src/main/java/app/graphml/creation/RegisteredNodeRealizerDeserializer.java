package app.graphml.creation;

import app.draw.Anchor2;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationEvent;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.DeserializationListener;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a node realizer given as a reference to a shared resource: an element with a refid
 * attribute whose Resource holds the realizer element. Each node gets its own copy.
 */
public class RegisteredNodeRealizerDeserializer implements DeserializationListener {
	final NodeRealizerDeserializer deserializer;

	public RegisteredNodeRealizerDeserializer(GraphmlHandler handler) {
		deserializer = new NodeRealizerDeserializer(handler);
	}

	public void handle(DeserializationEvent event) throws DeserializationException {
		Object value = resolve(event, deserializer, Anchor2.class);
		if (value != null) {
			event.setValue(((Anchor2) value).createCopy());
		}
	}

	/**
	 * The shared value of the referenced resource, or null when the element is no reference.
	 */
	static Object resolve(DeserializationEvent event, DeserializationListener deserializer, Class type) throws DeserializationException {
		Node node = event.getNode();
		if (node.getNodeType() != Node.ELEMENT_NODE || event.getType() == null || !event.getType().isAssignableFrom(type)) {
			return null;
		}
		String id = ((Element) node).getAttribute("refid");
		DeserializationContext context = event.getContext();
		ElementSerializer registry = (ElementSerializer) context.lookup(ElementSerializer.class);
		if (id.length() == 0 || registry == null) {
			return null;
		}
		Object value = registry.getResource(id, deserializer, type, context);
		if (value == null) {
			throw new DeserializationException("Unknown resource " + id);
		}
		return value;
	}
}
