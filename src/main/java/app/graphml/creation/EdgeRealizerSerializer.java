/*
 * Holds the read and write steps shared by edge realizer serializers, which subclasses extend for
 * one realizer class each. writeRealizer emits Path with endpoints and bends, LineStyle and
 * Arrows, then hands each label to the context's serialize. parseRealizer walks the child elements
 * of a realizer made by createRealizer and applies each known one. Subclasses supply the realizer
 * class and element name and may add attributes in writeAttributes. GenericEdgeSerializer calls
 * super first and then adds its own children.
 */
package app.graphml.creation;

import app.draw.ArrowType;
import app.draw.Connector;
import app.draw.EdgeLabel;
import app.draw.Graph;
import app.draw.Link;
import app.geom.Point2;
import app.graph.Settings;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationException;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;

import java.awt.Color;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of the edge realizer serializers: the element name and namespace of a realizer type and
 * the content every edge realizer shares (path with bends, line style, arrows, labels).
 */
public abstract class EdgeRealizerSerializer {
	static final String NS = Flags.NS;

	protected EdgeRealizerSerializer() {
	}

	/**
	 * Null here, so each concrete serializer must override this or getElementName, since find
	 * compares the element name.
	 */
	public String getEdgeTypeName() {
		return null;
	}

	public String getElementName() {
		return getEdgeTypeName();
	}

	public String getNamespaceUri() {
		return NS;
	}

	public String getNamespacePrefix() {
		return "y";
	}

	/**
	 * Serializers hold no state: those of one class are equal, so that removeRealizerSerializer
	 * takes out the registered instance of a class.
	 */
	public boolean equals(Object other) {
		// Equality is by exact class: two instances of one subclass are equal, but a subclass and
		// another class never are.
		return other != null && other.getClass() == getClass();
	}

	public int hashCode() {
		return getClass().hashCode();
	}

	public abstract Class getRealizerClass();

	public boolean canHandle(Connector realizer, GraphModel context) {
		Class type = getRealizerClass();
		// With a realizer class, only an exact class match counts, not a subclass. Without one,
		// ignoresUnknownRealizers decides, and it is false here.
		return type != null ? realizer.getClass() == type : ignoresUnknownRealizers(realizer, context);
	}

	public boolean ignoresUnknownRealizers(Connector realizer, GraphModel context) {
		return false;
	}

	public void writeAttributes(Connector realizer, XmlWriter writer, GraphModel context) {
	}

	/**
	 * Path with the port offsets and the bends, LineStyle, Arrows and one EdgeLabel per label. The
	 * path is built first, as it places the bends some drawings compute (an arc's control point).
	 */
	public void writeRealizer(Connector realizer, XmlWriter writer, GraphModel context) throws SerializationException {
		// The path is updated before the endpoints and bends are read, so computed bends are
		// included.
		realizer.updatePath();
		Point2 start = realizer.getStart();
		Point2 end = realizer.getEnd();
		writer.writeStartElement("y", "Path", NS);
		writer.writeAttribute("sx", start.x);
		writer.writeAttribute("sy", start.y);
		writer.writeAttribute("tx", end.x);
		writer.writeAttribute("ty", end.y);
		// One Point per bend in index order; parseRealizer appends them back in the same order.
		for (int i = 0; i < realizer.pointCount(); i++) {
			Link bend = realizer.getLink(i);
			writer.writeStartElement("y", "Point", NS);
			writer.writeAttribute("x", bend.x);
			writer.writeAttribute("y", bend.y);
			writer.writeEndElement();
		}
		writer.writeEndElement();
		writer.writeStartElement("y", "LineStyle", NS);
		// Only a Color paint writes a color attribute; any other Paint leaves the attribute out.
		if (realizer.getLinePaint() instanceof Color) {
			ColorCodec.writeColorAttribute(writer, "color", (Color) realizer.getLinePaint());
		}
		// lineTypeName writes any type outside the known table as "line".
		writer.writeAttribute("type", Flags.lineTypeName(realizer.getLineStyle()));
		// The width is written as a double and rounded back to an int when read; for example 2 is
		// written as 2.0 and read as 2.
		writer.writeAttribute("width", (double) realizer.getLineStyle().getLineWidth());
		writer.writeEndElement();
		writer.writeStartElement("y", "Arrows", NS);
		// A missing arrow is written as "none". Otherwise the name is read back through
		// ArrowType.getByName.
		writer.writeAttribute("source", realizer.getSourceArrow() == null ? "none" : realizer.getSourceArrow().toString());
		writer.writeAttribute("target", realizer.getTargetArrow() == null ? "none" : realizer.getTargetArrow().toString());
		writer.writeEndElement();
		for (int i = 0; i < realizer.labelCount(); i++) {
			// Each label goes through the context, so whichever serializer is registered for
			// EdgeLabel writes it.
			context.serialize(realizer.getLabel(i));
		}
	}

	/**
	 * A new instance of the realizer class; the fallback (no class) copies the graph's default
	 * edge realizer.
	 */
	public Connector createRealizer(Node element, DeserializationContext context) throws DeserializationException {
		Class type = getRealizerClass();
		// The fallback has no realizer class, so it copies the graph's default connector. This
		// only works when the context's graph is a Graph.
		if (type == null) {
			Settings graph = context.getGraph();
			if (graph instanceof Graph) {
				return ((Graph) graph).getDefaultConnector().getInstance();
			}
			throw new DeserializationException("No realizer for element " + element.getLocalName());
		}
		try {
			// Needs a public no-argument constructor. A missing or throwing constructor becomes a
			// DeserializationException carrying the cause.
			return (Connector) type.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new DeserializationException("Cannot create realizer " + type.getName(), e);
		}
	}

	/**
	 * Inverse of writeRealizer: the bends are appended to those the realizer has.
	 */
	public void parseRealizer(Connector realizer, Node element, DeserializationContext context) throws DeserializationException {
		NodeList children = element.getChildNodes();
		// Children are handled in document order; text nodes and unknown element names are
		// skipped.
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = child.getLocalName();
			NamedNodeMap attributes = child.getAttributes();
			if ("Path".equals(name)) {
				Point2 start = realizer.getStart();
				Point2 end = realizer.getEnd();
				// A missing sx, sy, tx or ty keeps the realizer's current coordinate.
				realizer.setStart(new Point2(Flags.number(attributes, "sx", start.x), Flags.number(attributes, "sy", start.y)));
				realizer.setEnd(new Point2(Flags.number(attributes, "tx", end.x), Flags.number(attributes, "ty", end.y)));
				NodeList points = child.getChildNodes();
				for (int j = 0; j < points.getLength(); j++) {
					Node point = points.item(j);
					if (point.getNodeType() == Node.ELEMENT_NODE && "Point".equals(point.getLocalName())) {
						// Every Point needs both x and y, or reading fails.
						realizer.addPoint(required(point, "x"), required(point, "y"));
					}
				}
			} else if ("LineStyle".equals(name)) {
				Color color = Flags.color(attributes, "color");
				if (color != null) {
					realizer.setFillColor(color);
				}
				// A missing type or width keeps the current line style's value.
				realizer.setLineStyle(Flags.lineStyle(attributes, realizer.getLineStyle()));
			} else if ("Arrows".equals(name)) {
				realizer.setSourceArrow(arrow(attributes, "source", realizer.getSourceArrow()));
				realizer.setTargetArrow(arrow(attributes, "target", realizer.getTargetArrow()));
			} else if ("EdgeLabel".equals(name)) {
				// The label is read through the context with EdgeLabel as the expected type, and a
				// null result adds nothing.
				Object label = context.deserialize(context, child, EdgeLabel.class);
				if (label != null) {
					realizer.addLabel((EdgeLabel) label);
				}
			}
		}
	}

	/**
	 * Presence is checked first because Flags.number would silently return the default 0 for a
	 * missing attribute.
	 */
	static double required(Node element, String name) throws DeserializationException {
		if (element.getAttributes().getNamedItem(name) == null) {
			throw new DeserializationException("Missing attribute " + name + " in element " + element.getLocalName());
		}
		return Flags.number(element.getAttributes(), name, 0);
	}

	/**
	 * A missing attribute keeps the old arrow, and an unknown name fails.
	 */
	static ArrowType arrow(NamedNodeMap attributes, String name, ArrowType old) throws DeserializationException {
		String value = Flags.text(attributes, name);
		if (value == null) {
			return old;
		}
		ArrowType arrow = ArrowType.getByName(value);
		if (arrow == null) {
			throw new DeserializationException("Unknown arrow type " + value);
		}
		return arrow;
	}
}
