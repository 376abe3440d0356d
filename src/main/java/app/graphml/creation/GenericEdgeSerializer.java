/*
 * Reads and writes CustomConfiguration edge realizers as GenericEdge elements. Writing puts the
 * configuration name in writeAttributes and adds style properties and user data after the shared
 * edge content. Reading runs the shared parse, applies the configuration attribute, then merges
 * the StyleProperties and UserData children. An unknown configuration goes to an
 * UnknownConfigurationHandler from the context, and without one reading fails.
 */
package app.graphml.creation;

import app.draw.Connector;
import app.draw.CustomConfiguration;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationException;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;
import app.util.ConverterRegistry;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * GenericEdge: the common edge content, the configuration name as an attribute, then the style
 * properties and the user data as child elements.
 */
public class GenericEdgeSerializer extends EdgeRealizerSerializer {
	public GenericEdgeSerializer() {
	}

	public String getEdgeTypeName() {
		return "GenericEdge";
	}

	public Class getRealizerClass() {
		// canHandle compares classes exactly, so subclasses of CustomConfiguration are not taken
		// by this serializer.
		return CustomConfiguration.class;
	}

	public void writeAttributes(Connector realizer, XmlWriter writer, GraphModel context) {
		writer.writeAttribute("configuration", ((CustomConfiguration) realizer).getConfiguration());
	}

	public void writeRealizer(Connector realizer, XmlWriter writer, GraphModel context) throws SerializationException {
		super.writeRealizer(realizer, writer, context);
		CustomConfiguration edge = (CustomConfiguration) realizer;
		StylePropertiesSerializer.writeStyleProperties(edge.getStyleProperties(), writer, context);
		// User data is converted with the default converter registry, the same one used for
		// reading.
		NodeKeys.write(edge.getUserData(), context, writer, ConverterRegistry.getDefault());
	}

	public void parseRealizer(Connector realizer, Node element, DeserializationContext context) throws DeserializationException {
		// The shared content is read first; the superclass skips StyleProperties and UserData
		// because it does not know those names.
		super.parseRealizer(realizer, element, context);
		CustomConfiguration edge = (CustomConfiguration) realizer;
		Node configuration = element.getAttributes().getNamedItem("configuration");
		if (configuration != null) {
			try {
				// setConfiguration throws IllegalArgumentException for an unknown name. When a
				// handler exists, reading goes on with the style properties and user data.
				edge.setConfiguration(configuration.getNodeValue());
			} catch (IllegalArgumentException e) {
				UnknownConfigurationHandler reader = (UnknownConfigurationHandler) context.lookup(UnknownConfigurationHandler.class);
				if (reader == null) {
					throw new DeserializationException("Unknown configuration " + configuration.getNodeValue(), e);
				}
				reader.afterEdgeRealizerRead(element, edge, context);
			}
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if ("StyleProperties".equals(child.getLocalName())) {
				Map properties = StylePropertiesSerializer.readStyleProperties(child, context);
				// Properties are set one by one on top of the existing ones, and nothing is
				// cleared, so properties absent from the document stay.
				for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					edge.setStyleProperty((String) entry.getKey(), entry.getValue());
				}
			} else if ("UserData".equals(child.getLocalName())) {
				Object data = NodeKeys.read(child, context, ConverterRegistry.getDefault());
				// A null result keeps the realizer's existing user data.
				if (data != null) {
					edge.setUserData(data);
				}
			}
		}
	}

	/**
	 * Handles a configuration name the realizer does not know.
	 */
	public interface UnknownConfigurationHandler {
		void afterEdgeRealizerRead(Node element, CustomConfiguration realizer, DeserializationContext context);
	}
}
