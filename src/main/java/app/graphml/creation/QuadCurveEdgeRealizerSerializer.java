/*
 * Writes and reads a quadratic curve edge realizer as the inherited common edge content plus one
 * straightness attribute on the realizer element.
 */
package app.graphml.creation;

import app.draw.Connector;
import app.draw.QuadCurveLine;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationException;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.XmlWriter;

import org.w3c.dom.Node;

/**
 * QuadCurveEdge: the common edge content and the straightness attribute.
 */
public class QuadCurveEdgeRealizerSerializer extends EdgeRealizerSerializer {
	public QuadCurveEdgeRealizerSerializer() {
	}

	public String getEdgeTypeName() {
		return "QuadCurveEdge";
	}

	public Class getRealizerClass() {
		return QuadCurveLine.class;
	}

	/**
	 * Only the straightness attribute is added here; the rest of the element comes from the base
	 * class.
	 */
	public void writeAttributes(Connector realizer, XmlWriter writer, GraphModel context) {
		writer.writeAttribute("straightness", ((QuadCurveLine) realizer).getStraightness());
	}

	public void parseRealizer(Connector realizer, Node element, DeserializationContext context) throws DeserializationException {
		super.parseRealizer(realizer, element, context);
		QuadCurveLine line = (QuadCurveLine) realizer;
		// The current straightness serves as the default, so a missing attribute keeps the value
		// the realizer had after the common parsing.
		line.setStraightness(Flags.number(element.getAttributes(), "straightness", line.getStraightness()));
	}
}
