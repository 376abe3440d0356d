/*
 * Immutable value holding a shape type byte and fill and line colours, with a Handler that writes
 * it to GraphML and reads it back. onRead writes a ShapeStyle element with type, fill and line
 * attributes and marks the event handled. handle turns a matching element back into a new
 * ShapeStyle, leaving a colour null when its attribute is absent.
 */
package b.view;

import app.graphml.creation.ColorCodec;
import app.graphml.deserial.DeserializationEvent;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.DeserializationListener;
import app.graphml.serialize.ReadEvent;
import app.graphml.serialize.ReadListener;

import java.awt.Color;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Shape style value: a shape type with its fill and line colours.
 */
public final class ShapeStyle {
	private final byte shapeType;
	private final Color fill;
	private final Color line;

	public ShapeStyle(byte shapeType, Color fill, Color line) {
		this.shapeType = shapeType;
		this.fill = fill;
		this.line = line;
	}

	public byte getShapeType() {
		return shapeType;
	}

	public Color getFill() {
		return fill;
	}

	public Color getLine() {
		return line;
	}

	/**
	 * ShapeStyle values as a ShapeStyle element and back.
	 */
	public static class Handler implements ReadListener, DeserializationListener {
		static final String NS = "http://www.yworks.com/xml/graphml";

		public void onRead(ReadEvent event) {
			if (event.getItem() instanceof ShapeStyle) {
				ShapeStyle style = (ShapeStyle) event.getItem();
				event.getWriter().writeStartElement("y", "ShapeStyle", NS).writeAttribute("type", style.shapeType);
				ColorCodec.writeColorAttribute(event.getWriter(), "fill", style.fill);
				ColorCodec.writeColorAttribute(event.getWriter(), "line", style.line);
				event.getWriter().writeEndElement();
				event.setHandled(true);
			}
		}

		public void handle(DeserializationEvent event) throws DeserializationException {
			Node node = event.getNode();
			// Any other node makes handle return without setting a value.
			if (node.getNodeType() != Node.ELEMENT_NODE || !"ShapeStyle".equals(node.getLocalName()) || !NS.equals(node.getNamespaceURI())) {
				return;
			}
			Element element = (Element) node;
			try {
				// A non-numeric or out-of-range type, such as 200, makes Byte.parseByte throw
				// NumberFormatException, a kind of IllegalArgumentException. That exception is
				// rethrown below as a DeserializationException, as is any IllegalArgumentException
				// from the colour parsing.
				event.setValue(new ShapeStyle(Byte.parseByte(element.getAttribute("type")), color(element, "fill"), color(element, "line")));
			} catch (IllegalArgumentException e) {
				throw new DeserializationException("Bad shape style: " + e.getMessage(), e);
			}
		}

		static Color color(Element element, String name) {
			return element.hasAttribute(name) ? ColorCodec.parse(element.getAttribute(name)) : null;
		}
	}
}
