/*
 * Turns one user data object into a UserData element and back. The class attribute always names
 * the runtime class, and whether a value attribute is present decides how read rebuilds the
 * object.
 */
package app.graphml.creation;

import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.XmlNodes;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;
import app.util.Converter;
import app.util.ConverterRegistry;

import org.w3c.dom.Node;

/**
 * User data as a UserData element: a value the converter turns into text is written as the class
 * and value attributes, any other value as the element's content through the context.
 */
public final class NodeKeys {
	private NodeKeys() {
	}

	public static void write(Object userData, GraphModel context, XmlWriter writer, Converter converter) throws SerializationException {
		// Null user data writes no element at all.
		if (userData == null) {
			return;
		}
		Class type = userData.getClass();
		writer.writeStartElement("y", "UserData", "http://www.yworks.com/xml/graphml");
		writer.writeAttribute("class", type.getName());
		if (ConverterRegistry.getInstance().getConverter(type) != null) {
			writer.writeAttribute("value", converter.format(userData, type));
		} else {
			context.serialize(userData);
		}
		writer.writeEndElement();
	}

	public static Object read(Node element, DeserializationContext context, Converter converter) throws DeserializationException {
		Node classNode = element.getAttributes().getNamedItem("class");
		Node valueNode = element.getAttributes().getNamedItem("value");
		// The converter is used only when both attributes are present. An element with a class
		// attribute but no value attribute falls through to the content path.
		if (classNode != null && valueNode != null) {
			try {
				// Class.forName resolves the name from the attribute, and an unknown class becomes
				// a DeserializationException.
				return converter.parse(valueNode.getNodeValue(), Class.forName(classNode.getNodeValue()));
			} catch (ClassNotFoundException e) {
				throw new DeserializationException("Unknown user data class " + classNode.getNodeValue(), e);
			}
		}
		Node content = XmlNodes.findFirstContent(element);
		// An element without the converter attributes and without content reads back as null.
		return content == null ? null : context.deserialize(context, content, null);
	}
}
