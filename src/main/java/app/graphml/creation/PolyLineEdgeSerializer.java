/*
 * Reads and writes the smoothing flag of a curved connector as a BendStyle child element, on top
 * of the inherited edge serialization. Writing emits one BendStyle element after the inherited
 * content; reading scans the child elements for BendStyle and applies its smoothed attribute.
 */
package app.graphml.creation;

import app.draw.Connector;
import app.draw.CurvedConnector2;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationException;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PolyLineEdgeSerializer extends EdgeRealizerSerializer {

	public String getEdgeTypeName() {
		return "PolyLineEdge";
	}

	public String getNamespaceUri() {
		return "http://www.yworks.com/xml/graphml";
	}

	public Class getRealizerClass() {
		return cachedClass == null ? (cachedClass = loadClass("app.draw.CurvedConnector2")) : cachedClass;
	}

	public void parseRealizer(Connector realizer, Node domNode,
							  DeserializationContext context) throws DeserializationException {
		boolean deb = Flags.debugLoop;
		// The inherited parsing runs first, so the smoothing flag is applied to a realizer that
		// already holds its base properties.
		super.parseRealizer(realizer, domNode, context);
		CurvedConnector2 edge = (CurvedConnector2) realizer;
		NodeList nl = domNode.getChildNodes();
		if (nl != null) {
			for (int i = 0; i < nl.getLength(); i++) {
				Node childNode = nl.item(i);

				// Text and comment nodes are skipped here but still reach the debug break, so a
				// leading whitespace node ends the scan with nothing applied.
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					if ("BendStyle".equals(childNode.getLocalName())) {
						Node n = childNode.getAttributes().getNamedItem("smoothed");

						if (n != null) {
							// Boolean.valueOf yields true only for "true", ignoring case, so a
							// value such as "yes" turns smoothing off.
							edge.setCurved(Boolean.valueOf(n.getNodeValue()).booleanValue());
						}
					}
				}
				// with the flag set, only the first child is looked at
				if (deb) {
					break;
				}
			}
		}
	}

	public void writeRealizer(Connector realizer, XmlWriter out,
							  GraphModel context) throws SerializationException {
		super.writeRealizer(realizer, out, context);
		CurvedConnector2 edge = (CurvedConnector2) realizer;

		// The attribute comes from isCurved, matching what parseRealizer reads back.
		out.startElement("BendStyle",
						 "http://www.yworks.com/xml/graphml").
			writeAttribute("smoothed", edge.isCurved()).
			endElement();
	}

	// can be null!
	static Class cachedClass;

	/**
	 * Replacement for <code>Class.forName(className)</code> that wraps a
	 * potential <code>ClassNotFoundException</code> into a
	 * <code>NoClassDefFoundError</code>.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

}
