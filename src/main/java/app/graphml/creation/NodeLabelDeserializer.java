/*
 * Rebuilds node labels, and the values nested in them, from elements of the extension namespace.
 * Each listener first checks the element with isElement and leaves the event untouched on a
 * mismatch. The label listener creates the label, reads its common data and then applies the
 * configuration. An unknown configuration is passed to an UnknownConfigurationHandler found in the
 * context, and reading fails when there is none. Model, parameter, placement and icon elements
 * each become one value.
 */
package app.graphml.creation;

import app.draw.NodeLabel;
import app.geom.Point2;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationEvent;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.DeserializationListener;
import app.model.LabelModel;
import app.util.ConverterRegistry;

import java.awt.Image;

import javax.swing.ImageIcon;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads NodeLabel elements (counterpart of NodeLabelSerializer).
 */
public class NodeLabelDeserializer extends AbstractNodeLabelReader implements DeserializationListener {
	public NodeLabelDeserializer() {
	}

	public void handle(DeserializationEvent event) throws DeserializationException {
		Node element = event.getNode();
		if (!isElement(element, "NodeLabel")) {
			return;
		}
		DeserializationContext context = event.getContext();
		NodeLabel label = createLabel(context, element);
		readLabelData(context, element, label);
		// applyConfiguration reports false when it cannot use the configuration. Even then, the
		// label is set on the event after the handler has run.
		if (!applyConfiguration(element, label)) {
			UnknownConfigurationHandler listener = (UnknownConfigurationHandler) context.lookup(UnknownConfigurationHandler.class);
			if (listener == null) {
				throw new DeserializationException("Unknown configuration " + ((Element) element).getAttribute("configuration"));
			}
			listener.afterNodeLabelRead(label, element, context);
		}
		event.setValue(label);
	}

	static boolean isElement(Node node, String name) {
		// getLocalName is null for nodes created without namespace support, so such nodes never
		// match.
		return node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getLocalName()) && Flags.NS.equals(node.getNamespaceURI());
	}

	/**
	 * Handles a configuration name the label does not know.
	 */
	public interface UnknownConfigurationHandler {
		void afterNodeLabelRead(NodeLabel label, Node element, DeserializationContext context);
	}

	/**
	 * Model element -> a new label model of the named class.
	 */
	public static class ModelDeserializer implements DeserializationListener {
		public void handle(DeserializationEvent event) throws DeserializationException {
			if (!isElement(event.getNode(), "Model")) {
				return;
			}
			String name = ((Element) event.getNode()).getAttribute("class");
			try {
				// The class needs a public no-argument constructor. A missing class, a missing
				// constructor or a failing constructor is wrapped into a DeserializationException.
				Object model = Class.forName(name).getConstructor().newInstance();
				// The type check comes after construction, so a class that is no LabelModel is
				// still instantiated once before reading fails.
				if (!(model instanceof LabelModel)) {
					throw new DeserializationException(name + " is no label model");
				}
				event.setValue(model);
			} catch (ReflectiveOperationException e) {
				throw new DeserializationException("Cannot create label model " + name, e);
			}
		}
	}

	/**
	 * Parameter element -> the value of its class.
	 */
	public static class ParameterDeserializer implements DeserializationListener {
		public void handle(DeserializationEvent event) throws DeserializationException {
			if (!isElement(event.getNode(), "Parameter")) {
				return;
			}
			Element element = (Element) event.getNode();
			try {
				Class type = Class.forName(element.getAttribute("class"));
				event.setValue(ConverterRegistry.getDefault().parse(element.getAttribute("value"), type));
			} catch (ClassNotFoundException e) {
				throw new DeserializationException("Unknown parameter class " + element.getAttribute("class"), e);
			}
		}
	}

	/**
	 * Placement element -> the placement offset.
	 */
	public static class PlacementDeserializer implements DeserializationListener {
		public void handle(DeserializationEvent event) throws DeserializationException {
			if (isElement(event.getNode(), "Placement")) {
				// Both coordinates come from EdgeRealizerSerializer.required, the same helper the
				// edge realizers use.
				event.setValue(new Point2(EdgeRealizerSerializer.required(event.getNode(), "x"), EdgeRealizerSerializer.required(event.getNode(), "y")));
			}
		}
	}

	/**
	 * Image element with PNG data -> an image icon.
	 */
	public static class IconDeserializer implements DeserializationListener {
		public void handle(DeserializationEvent event) throws DeserializationException {
			if (isElement(event.getNode(), "Image")) {
				Node data = event.getNode().getFirstChild();
				// When the element has no child or decodeImage returns null, the event's value is
				// set to null rather than left unset.
				Object image = data == null ? null : GraphmlHandler.ImageDeserializer.getInstance().decodeImage(data, event.getContext());
				event.setValue(image == null ? null : new ImageIcon((Image) image));
			}
		}
	}
}
