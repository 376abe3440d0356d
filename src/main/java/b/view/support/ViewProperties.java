/*
 * Holds a view's named string properties and converts them to and from a ViewProperties element
 * with one Property child per entry. Serializer writes the entries in the map's iteration order.
 * Deserializer builds a new instance from the Property children of a matching element and sets it
 * as the event's value.
 */
package b.view.support;

import app.graphml.deserial.DeserializationEvent;
import app.graphml.deserial.DeserializationListener;
import app.graphml.serialize.ReadEvent;
import app.graphml.serialize.ReadListener;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Named text properties of a view (zoom, centre and the like).
 */
public final class ViewProperties {
	static final String NS = "http://www.yworks.com/xml/graphml";

	/**
	 * LinkedHashMap keeps insertion order, so entries are written in the order their names were
	 * first set. Setting an existing name again replaces the value without moving the entry.
	 */
	private final Map properties = new LinkedHashMap();

	public String getProperty(String name) {
		return (String) properties.get(name);
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	/**
	 * ViewProperties values as a ViewProperties element with one Property child per entry.
	 */
	public static class Serializer implements ReadListener {
		public void onRead(ReadEvent event) {
			if (event.getItem() instanceof ViewProperties) {
				event.getWriter().writeStartElement("y", "ViewProperties", NS);
				for (Iterator it = ((ViewProperties) event.getItem()).properties.entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					event.getWriter().writeStartElement("y", "Property", NS).writeAttribute("name", (String) entry.getKey())
							.writeAttribute("value", (String) entry.getValue()).writeEndElement();
				}
				event.getWriter().writeEndElement();
				event.setHandled(true);
			}
		}
	}

	public static class Deserializer implements DeserializationListener {
		public void handle(DeserializationEvent event) {
			Node node = event.getNode();
			if (node.getNodeType() != Node.ELEMENT_NODE || !"ViewProperties".equals(node.getLocalName()) || !NS.equals(node.getNamespaceURI())) {
				return;
			}
			ViewProperties value = new ViewProperties();
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				// Only element children named Property count, and their namespace is not checked.
				// When a name repeats, the later Property replaces the earlier value.
				if (child.getNodeType() == Node.ELEMENT_NODE && "Property".equals(child.getLocalName())) {
					value.setProperty(((Element) child).getAttribute("name"), ((Element) child).getAttribute("value"));
				}
			}
			event.setValue(value);
		}
	}
}
