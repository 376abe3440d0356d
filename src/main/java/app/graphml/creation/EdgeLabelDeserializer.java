/*
 * Turns EdgeLabel elements into EdgeLabel objects during deserialization and ignores every other
 * node. Attributes are read as for node labels, then the configuration is applied. If the
 * configuration is unknown, an UnknownConfigurationHandler from the context finishes the label;
 * without one, reading fails.
 */
package app.graphml.creation;

import app.draw.EdgeLabel;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationEvent;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.DeserializationListener;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads EdgeLabel elements (counterpart of EdgeLabelSerializer).
 */
public class EdgeLabelDeserializer implements DeserializationListener {
	public EdgeLabelDeserializer() {
	}

	public void handle(DeserializationEvent event) throws DeserializationException {
		Node element = event.getNode();
		if (!NodeLabelDeserializer.isElement(element, "EdgeLabel")) {
			// Returning without setValue leaves the event for other listeners.
			return;
		}
		DeserializationContext context = event.getContext();
		EdgeLabel label = new EdgeLabel();
		AbstractNodeLabelReader.readLabelAttributes(element, label);
		if (!AbstractNodeLabelReader.applyConfiguration(element, label)) {
			// A handler is only needed when the configuration name is unknown. It is looked up by
			// its interface class.
			UnknownConfigurationHandler listener = (UnknownConfigurationHandler) context.lookup(UnknownConfigurationHandler.class);
			if (listener == null) {
				throw new DeserializationException("Unknown configuration " + ((Element) element).getAttribute("configuration"));
			}
			listener.afterEdgeLabelRead(label, element, context);
		}
		// The label becomes the value even when a handler dealt with its configuration.
		event.setValue(label);
	}

	/**
	 * Handles a configuration name the label does not know.
	 */
	public interface UnknownConfigurationHandler {
		void afterEdgeLabelRead(EdgeLabel label, Node element, DeserializationContext context);
	}

	/**
	 * Model element of an edge label: read as the node label models are.
	 */
	public static class ModelDeserializer extends NodeLabelDeserializer.ModelDeserializer {
	}
}
