/*
 * Base class for node realizer serializers, working like EdgeRealizerSerializer but for Anchor2
 * realizers, together with the static attribute helpers both bases use. Writing runs
 * writeRealizer, then serialize, which emits Geometry, Fill, BorderStyle and the labels through
 * the context. Reading runs readRealizer, parseRealizer, then parseNode, which applies each known
 * child to a realizer made by createRealizer. The helpers text, number, color and lineStyle return
 * an old value or null for an absent attribute and turn malformed values into
 * DeserializationException.
 */
package app.graphml.creation;

import app.draw.Anchor2;
import app.draw.Graph;
import app.draw.LineStyle;
import app.draw.NodeLabel;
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
 * Base of the node realizer serializers: the element name and namespace of a realizer type and
 * the content every node realizer shares (geometry, fill, border, labels). Also holds the control
 * flags of the serializers' loops, which stay false.
 */
public abstract class Flags {
	/**
	 * The namespace is also used by EdgeRealizerSerializer and EdgeLabelSerializer through
	 * Flags.NS.
	 */
	static final String NS = "http://www.yworks.com/xml/graphml";

	/** Control flag, stays false. */
	public static boolean active = false;
	/** Control flag, stays false. */
	public static boolean flag = false;
	/** Control flag, stays false. */
	public static boolean debugLoop = false;

	protected Flags() {
	}

	public String getNodeTypeName() {
		return null;
	}

	/**
	 * Local name of the realizer element.
	 */
	public String getElementName() {
		return getNodeTypeName();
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
		return other != null && other.getClass() == getClass();
	}

	public int hashCode() {
		return getClass().hashCode();
	}

	/**
	 * The exact realizer class handled; null for the fallback.
	 */
	public abstract Class getRealizerClass();

	public boolean canHandle(Anchor2 realizer, GraphModel context) {
		Class type = getRealizerClass();
		// Only an exact class match counts; the fallback with no class decides through
		// ignoresUnknownRealizers.
		return type != null ? realizer.getClass() == type : ignoresUnknownRealizers(realizer, context);
	}

	public boolean ignoresUnknownRealizers(Anchor2 realizer, GraphModel context) {
		return false;
	}

	public void writeAttributes(Anchor2 realizer, XmlWriter writer, GraphModel context) {
	}

	/**
	 * Delegates to serialize, so a subclass may override either one and keep the shared children
	 * by calling super.
	 */
	public void writeRealizer(Anchor2 realizer, XmlWriter writer, GraphModel context) throws SerializationException {
		serialize(realizer, writer, context);
	}

	/**
	 * The children every node realizer has: Geometry, Fill, BorderStyle and one NodeLabel per
	 * label.
	 */
	public void serialize(Anchor2 realizer, XmlWriter writer, GraphModel context) throws SerializationException {
		writer.writeStartElement("y", "Geometry", NS);
		writer.writeAttribute("height", realizer.getHeight());
		writer.writeAttribute("width", realizer.getWidth());
		writer.writeAttribute("x", realizer.getX());
		writer.writeAttribute("y", realizer.getY());
		writer.writeEndElement();
		writer.writeStartElement("y", "Fill", NS);
		ColorCodec.writeColorAttribute(writer, "color", realizer.getFillColor());
		ColorCodec.writeColorAttribute(writer, "color2", realizer.getFillColor2());
		// transparent is true exactly when there is no fill colour, in which case no color
		// attribute is written either.
		writer.writeAttribute("transparent", realizer.getFillColor() == null);
		writer.writeEndElement();
		writeBorderStyle(realizer, writer);
		for (int i = 0; i < realizer.labelCount(); i++) {
			writeLabel(realizer.getLabel(i), writer, context);
		}
	}

	/**
	 * The BorderStyle element: line colour (hasColor false for none), line type and width.
	 */
	protected void writeBorderStyle(Anchor2 realizer, XmlWriter writer) {
		writer.writeStartElement("y", "BorderStyle", NS);
		ColorCodec.writeColorAttribute(writer, "color", realizer.getOutlineColor());
		// hasColor false marks a missing outline, which parseNode reads back as a null outline
		// colour.
		if (realizer.getOutlineColor() == null) {
			writer.writeAttribute("hasColor", "false");
		}
		writer.writeAttribute("type", lineTypeName(realizer.getLineStyle()));
		writer.writeAttribute("width", (double) realizer.getLineStyle().getLineWidth());
		writer.writeEndElement();
	}

	protected void writeLabel(NodeLabel label, XmlWriter writer, GraphModel context) throws SerializationException {
		context.serialize(label);
	}

	/**
	 * A new instance of the realizer class; the fallback (no class) copies the graph's default
	 * realizer.
	 */
	public Anchor2 createRealizer(Node element, DeserializationContext context) throws DeserializationException {
		Class type = getRealizerClass();
		if (type == null) {
			Settings graph = context.getGraph();
			if (graph instanceof Graph) {
				// The fallback copies the graph's default realizer and needs the context's graph
				// to be a Graph.
				return ((Graph) graph).getDefaultRealizer().createCopy();
			}
			throw new DeserializationException("No realizer for element " + element.getLocalName());
		}
		try {
			// Needs a public no-argument constructor; failures become a DeserializationException
			// carrying the cause.
			return (Anchor2) type.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new DeserializationException("Cannot create realizer " + type.getName(), e);
		}
	}

	public void readRealizer(Anchor2 realizer, Node element, DeserializationContext context) throws DeserializationException {
		// readRealizer and parseRealizer only pass the call on, so an override that calls super
		// still reaches parseNode.
		parseRealizer(realizer, element, context);
	}

	public void parseRealizer(Anchor2 realizer, Node element, DeserializationContext context) throws DeserializationException {
		parseNode(realizer, element, context);
	}

	/**
	 * Inverse of serialize.
	 */
	public void parseNode(Anchor2 realizer, Node element, DeserializationContext context) throws DeserializationException {
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = child.getLocalName();
			NamedNodeMap attributes = child.getAttributes();
			if ("Geometry".equals(name)) {
				// Each of width, height, x and y keeps its current value when its attribute is
				// missing.
				realizer.setSize(number(attributes, "width", realizer.getWidth()), number(attributes, "height", realizer.getHeight()));
				realizer.setLocation(number(attributes, "x", realizer.getX()), number(attributes, "y", realizer.getY()));
			} else if ("Fill".equals(name)) {
				// The order matters: the fill colour is set if present, color2 is always set and
				// becomes null when absent, and transparent "true" clears the fill last. For
				// example color "#FF0000" with transparent "true" leaves no fill colour.
				Color color = color(attributes, "color");
				if (color != null) {
					realizer.setFillColor(color);
				}
				realizer.setFillColor2(color(attributes, "color2"));
				if ("true".equals(text(attributes, "transparent"))) {
					realizer.setFillColor(null);
				}
			} else if ("BorderStyle".equals(name)) {
				Color color = color(attributes, "color");
				// The outline changes when a colour is given, or becomes null when hasColor is
				// "false"; otherwise it stays.
				if (color != null || "false".equals(text(attributes, "hasColor"))) {
					realizer.setOutlineColor(color);
				}
				realizer.setLineStyle(lineStyle(attributes, realizer.getLineStyle()));
			} else if ("NodeLabel".equals(name)) {
				readNodeLabel(realizer, child, context);
			}
		}
	}

	protected void readNodeLabel(Anchor2 realizer, Node labelElement, DeserializationContext context) throws DeserializationException {
		// The label is read through the context with NodeLabel as the expected type, and a null
		// result adds nothing.
		Object label = context.deserialize(context, labelElement, NodeLabel.class);
		if (label != null) {
			realizer.addLabel((NodeLabel) label);
		}
	}

	/**
	 * The index is the byte line type: 0 line, 1 dashed, 2 dotted, 3 dashed_dotted.
	 */
	static final String[] LINE_TYPES = {"line", "dashed", "dotted", "dashed_dotted"};

	static String lineTypeName(LineStyle style) {
		byte type = style.getLineType();
		// Any type outside 0 to 3 is written as "line".
		return type >= 0 && type < LINE_TYPES.length ? LINE_TYPES[type] : LINE_TYPES[0];
	}

	/**
	 * The line style of the type and width attributes; a missing attribute keeps the old value.
	 */
	static LineStyle lineStyle(NamedNodeMap attributes, LineStyle old) throws DeserializationException {
		byte type = old.getLineType();
		String typeName = text(attributes, "type");
		if (typeName != null) {
			// Starts at -1 so that a name missing from the table is detectable; for example
			// "dotted" gives 2 and "wavy" fails.
			type = -1;
			for (byte i = 0; i < LINE_TYPES.length; i++) {
				if (LINE_TYPES[i].equals(typeName)) {
					type = i;
				}
			}
			if (type < 0) {
				throw new DeserializationException("Unknown line type " + typeName);
			}
		}
		double width = number(attributes, "width", old.getLineWidth());
		// The width is rounded to an int, so 1.6 becomes 2.
		return LineStyle.getLineStyle((int) Math.round(width), type);
	}

	static String text(NamedNodeMap attributes, String name) {
		Node attribute = attributes.getNamedItem(name);
		return attribute == null ? null : attribute.getNodeValue();
	}

	/**
	 * An absent attribute returns old, and a malformed value fails with the NumberFormatException
	 * as cause.
	 */
	static double number(NamedNodeMap attributes, String name, double old) throws DeserializationException {
		String value = text(attributes, name);
		if (value == null) {
			return old;
		}
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw new DeserializationException("Bad number " + value + " in attribute " + name, e);
		}
	}

	/**
	 * An absent attribute gives null; a malformed value fails, because ColorCodec.parse throws
	 * IllegalArgumentException or NumberFormatException.
	 */
	static Color color(NamedNodeMap attributes, String name) throws DeserializationException {
		String value = text(attributes, name);
		if (value == null) {
			return null;
		}
		try {
			return ColorCodec.parse(value);
		} catch (IllegalArgumentException e) {
			throw new DeserializationException("Bad color " + value + " in attribute " + name, e);
		}
	}
}
