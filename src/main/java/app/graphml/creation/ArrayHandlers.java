/*
 * Serializes Object arrays and Lists as an Array or List element with one child per entry, and
 * reads them back. The ReadListener side writes entries through the GraphModel context, and the
 * DeserializationListener side rebuilds them through the DeserializationContext. Each handler acts
 * only on its own value type or element name and otherwise leaves the event untouched for other
 * listeners.
 */
package app.graphml.creation;

import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationEvent;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.DeserializationListener;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.ReadEvent;
import app.graphml.serialize.ReadListener;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Object arrays and lists: one child element per entry, each through the context; a null entry
 * is a Null element.
 */
public final class ArrayHandlers {
	private ArrayHandlers() {
	}

	static void writeEntries(Object[] entries, GraphModel context) throws SerializationException {
		XmlWriter writer = context.getWriter();
		for (int i = 0; i < entries.length; i++) {
			if (entries[i] == null) {
				// A Null marker keeps the entry's position, so the reader restores the null at the
				// same index.
				writer.writeStartElement("y", "Null", Flags.NS).writeEndElement();
			} else {
				context.serialize(entries[i]);
			}
		}
	}

	static List readEntries(Node element, DeserializationContext context) throws DeserializationException {
		List entries = new ArrayList();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Only element children count, so indentation text and comments between entries are
			// skipped.
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				entries.add(NodeLabelDeserializer.isElement(child, "Null") ? null : context.deserialize(context, child, null));
			}
		}
		return entries;
	}

	public static class ObjectArrayHandler implements ReadListener, DeserializationListener {
		public void onRead(ReadEvent event) throws SerializationException {
			Object value = event.getItem();
			if (value instanceof Object[]) {
				XmlWriter writer = ValueHandlers.start(event, "Array");
				// handle passes this component type's binary name to Class.forName; for example, a
				// String[] writes java.lang.String.
				writer.writeAttribute("class", value.getClass().getComponentType().getName());
				writeEntries((Object[]) value, event.getContext());
				writer.writeEndElement();
			}
		}

		public void handle(DeserializationEvent event) throws DeserializationException {
			Node node = event.getNode();
			if (!NodeLabelDeserializer.isElement(node, "Array")) {
				return;
			}
			List entries = readEntries(node, event.getContext());
			try {
				Class type = Class.forName(Flags.text(node.getAttributes(), "class"));
				// Copying into an array of the recorded component type restores the runtime array
				// type. An entry not of that type raises ArrayStoreException, which becomes a
				// DeserializationException, as an unknown class does.
				event.setValue(entries.toArray((Object[]) Array.newInstance(type, entries.size())));
			} catch (ClassNotFoundException | ArrayStoreException e) {
				throw new DeserializationException("Bad array of " + Flags.text(node.getAttributes(), "class"), e);
			}
		}
	}

	public static class ListHandler implements ReadListener, DeserializationListener {
		public void onRead(ReadEvent event) throws SerializationException {
			if (event.getItem() instanceof List) {
				XmlWriter writer = ValueHandlers.start(event, "List");
				writeEntries(((List) event.getItem()).toArray(), event.getContext());
				writer.writeEndElement();
			}
		}

		public void handle(DeserializationEvent event) throws DeserializationException {
			// Answers only when no type is requested or the requested type accepts an ArrayList,
			// such as List or Collection.
			if (NodeLabelDeserializer.isElement(event.getNode(), "List") && (event.getType() == null || event.getType().isAssignableFrom(ArrayList.class))) {
				event.setValue(readEntries(event.getNode(), event.getContext()));
			}
		}
	}
}
