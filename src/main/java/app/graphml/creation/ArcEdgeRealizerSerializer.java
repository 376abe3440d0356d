/*
 * Extends the common edge serialization for curved connectors. After the inherited content,
 * writeRealizer adds one Arc element with mode, height and ratio, and parseRealizer reads that
 * element back onto the same connector. Both methods cast the realizer to CurvedConnector.
 */
package app.graphml.creation;

import app.draw.Connector;
import app.draw.CurvedConnector;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.XmlNodes;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;

import org.w3c.dom.Node;

/**
 * ArcEdge: the common edge content and an Arc element with the mode, height and ratio.
 */
public class ArcEdgeRealizerSerializer extends EdgeRealizerSerializer {
	public ArcEdgeRealizerSerializer() {
	}

	public String getEdgeTypeName() {
		return "ArcEdge";
	}

	public Class getRealizerClass() {
		return CurvedConnector.class;
	}

	public void writeRealizer(Connector realizer, XmlWriter writer, GraphModel context) throws SerializationException {
		super.writeRealizer(realizer, writer, context);
		CurvedConnector arc = (CurvedConnector) realizer;
		writer.writeStartElement("y", "Arc", NS);
		// Only the fixed-ratio mode is named as such; every other mode is written as fixedHeight.
		writer.writeAttribute("type", arc.getMode() == CurvedConnector.MODE_FIXED_RATIO ? "fixedRatio" : "fixedHeight");
		writer.writeAttribute("height", arc.getHeight());
		writer.writeAttribute("ratio", arc.getRatio());
		writer.writeEndElement();
	}

	public void parseRealizer(Connector realizer, Node element, DeserializationContext context) throws DeserializationException {
		super.parseRealizer(realizer, element, context);
		CurvedConnector arc = (CurvedConnector) realizer;
		Node child = XmlNodes.findChild(element, "Arc", NS);
		// Without an Arc element the connector keeps its current mode, height and ratio.
		if (child != null) {
			String type = Flags.text(child.getAttributes(), "type");
			if (type != null) {
				arc.setMode("fixedRatio".equals(type) ? CurvedConnector.MODE_FIXED_RATIO : CurvedConnector.MODE_FIXED_HEIGHT);
			}
			// A missing attribute falls back to the current value, so an Arc element with only a
			// type leaves height and ratio unchanged.
			arc.setHeight((float) Flags.number(child.getAttributes(), "height", arc.getHeight()));
			arc.setRatio((float) Flags.number(child.getAttributes(), "ratio", arc.getRatio()));
		}
	}
}
