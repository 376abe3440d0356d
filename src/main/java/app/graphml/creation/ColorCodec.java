/*
 * Converts colours to and from hex text, writes and reads insets elements, and forwards flag
 * queries for both the writing and the reading context. The realizer serializers use format and
 * parse as a matched pair for their colour attributes. The insets pair writes four numeric
 * attributes and reads them back, taking 0 for any that is missing.
 */
package app.graphml.creation;

import app.geom.Insets;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.Deserializer;
import app.graphml.serialize.GraphMLWriter;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.XmlWriter;

import java.awt.Color;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * GraphML value helpers: colours, insets and the boolean properties of the reader and the writer.
 */
public final class ColorCodec {
	private ColorCodec() {
	}

	/**
	 * "#RRGGBB", or "#RRGGBBAA" when the colour is not opaque; null for null.
	 */
	public static String format(Color color) {
		if (color == null) {
			return null;
		}
		// Each channel becomes two uppercase hex digits. For example red 255, green 128 and blue 0
		// give #FF8000.
		String text = String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
		// Alpha is appended only when it is not 255, so opaque colours keep the six-digit form.
		// The same colour with alpha 128 gives #FF800080.
		return color.getAlpha() == 255 ? text : text + String.format("%02X", color.getAlpha());
	}

	/**
	 * Inverse of format: six or eight hex digits after '#'.
	 */
	public static Color parse(String text) {
		// The leading '#' is optional, so "FF8000" parses the same as "#FF8000".
		String digits = text.startsWith("#") ? text.substring(1) : text;
		if (digits.length() != 6 && digits.length() != 8) {
			throw new IllegalArgumentException("Bad color " + text);
		}
		// A non-hex pair makes Integer.parseInt throw NumberFormatException, which is an
		// IllegalArgumentException, so callers catching that type cover both failures.
		int r = Integer.parseInt(digits.substring(0, 2), 16);
		int g = Integer.parseInt(digits.substring(2, 4), 16);
		int b = Integer.parseInt(digits.substring(4, 6), 16);
		// Six digits mean an opaque colour, which matches what format writes for alpha 255.
		int a = digits.length() == 8 ? Integer.parseInt(digits.substring(6, 8), 16) : 255;
		return new Color(r, g, b, a);
	}

	public static void writeColorAttribute(XmlWriter writer, String name, Color color) {
		if (color != null) {
			writer.writeAttribute(name, format(color));
		}
	}

	public static void writeInsets(XmlWriter writer, String elementName, Insets insets) {
		writer.writeStartElement("y", elementName, "http://www.yworks.com/xml/graphml");
		writer.writeAttribute("top", insets.top);
		writer.writeAttribute("left", insets.left);
		writer.writeAttribute("bottom", insets.bottom);
		writer.writeAttribute("right", insets.right);
		writer.writeEndElement();
	}

	public static Insets readInsets(Node element) {
		NamedNodeMap attributes = element.getAttributes();
		return new Insets(number(attributes, "top"), number(attributes, "left"), number(attributes, "bottom"), number(attributes, "right"));
	}

	static double number(NamedNodeMap attributes, String name) {
		Node attribute = attributes.getNamedItem(name);
		// A missing attribute reads as 0. A value that is not a number throws
		// NumberFormatException.
		return attribute == null ? 0 : Double.parseDouble(attribute.getNodeValue());
	}

	/**
	 * This overload and the next let serializers test a flag the same way whether they are writing
	 * or reading.
	 */
	public static boolean isEnabled(GraphModel context, Object key) {
		return GraphMLWriter.isEnabled(context, key);
	}

	public static boolean isEnabled(DeserializationContext context, Object key) {
		return Deserializer.isFlagSet(context, key);
	}
}
