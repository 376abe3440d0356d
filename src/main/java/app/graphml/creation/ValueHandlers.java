/*
 * Each nested handler pairs a write side and a read side for one kind of value. On write, onRead
 * tests the item's type; on a match, start marks the event handled and opens the element, and the
 * attributes are chained onto it. On read, handle uses accept to check the element name, namespace
 * and requested type, then uses number for attributes that must be present. A mismatch on either
 * side leaves the event as it was.
 */
package app.graphml.creation;

import app.graphml.deserial.DeserializationEvent;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.DeserializationListener;
import app.graphml.serialize.ReadEvent;
import app.graphml.serialize.ReadListener;
import app.graphml.serialize.XmlWriter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Simple values, each written as one element of the GraphML extension namespace and read back.
 */
public final class ValueHandlers {
	private ValueHandlers() {
	}

	/**
	 * Returns the writer after opening the element with prefix y, so callers can chain attributes
	 * and close it with writeEndElement.
	 */
	static XmlWriter start(ReadEvent event, String name) {
		event.setHandled(true);
		return event.getWriter().writeStartElement("y", name, Flags.NS);
	}

	/**
	 * The attributes of the element when it is the named element of the extension namespace and
	 * the requested type can take the value class; else null.
	 */
	static NamedNodeMap accept(DeserializationEvent event, String name, Class valueClass) {
		Node node = event.getNode();
		// A null requested type accepts any value. Otherwise the requested type must be a
		// supertype of the value class: a request for Object accepts a Color, while a request for
		// String does not.
		if (!NodeLabelDeserializer.isElement(node, name) || event.getType() != null && !event.getType().isAssignableFrom(valueClass)) {
			return null;
		}
		return node.getAttributes();
	}

	static double number(NamedNodeMap attributes, String name) throws DeserializationException {
		// Presence is checked first, so a missing attribute fails instead of falling back to a
		// default. The default passed to Flags.number is therefore never used here.
		if (attributes.getNamedItem(name) == null) {
			throw new DeserializationException("Missing attribute " + name);
		}
		return Flags.number(attributes, name, 0);
	}

	public static class ColorHandler implements ReadListener, DeserializationListener {
		public void onRead(ReadEvent event) {
			if (event.getItem() instanceof Color) {
				// ColorCodec.format produces the value text, and Flags.color parses it back.
				start(event, "Color").writeAttribute("value", ColorCodec.format((Color) event.getItem())).writeEndElement();
			}
		}

		public void handle(DeserializationEvent event) throws DeserializationException {
			NamedNodeMap attributes = accept(event, "Color", Color.class);
			if (attributes != null) {
				event.setValue(Flags.color(attributes, "value"));
			}
		}
	}

	public static class FontHandler implements ReadListener, DeserializationListener {
		public void onRead(ReadEvent event) {
			if (event.getItem() instanceof Font) {
				Font font = (Font) event.getItem();
				start(event, "Font").writeAttribute("name", font.getName()).writeAttribute("style", font.getStyle()).writeAttribute("size", font.getSize()).writeEndElement();
			}
		}

		public void handle(DeserializationEvent event) throws DeserializationException {
			NamedNodeMap attributes = accept(event, "Font", Font.class);
			if (attributes != null) {
				// Style and size are read as numbers and truncated to int, so a size of 12.0
				// becomes 12.
				event.setValue(new Font(Flags.text(attributes, "name"), (int) number(attributes, "style"), (int) number(attributes, "size")));
			}
		}
	}

	public static class PointHandler implements ReadListener, DeserializationListener {
		public void onRead(ReadEvent event) {
			// Any Point2D subclass is written, but reading always builds a Point2D.Double. Because
			// accept checks against that class, a request for Point2D.Float gets no value.
			if (event.getItem() instanceof Point2D) {
				Point2D point = (Point2D) event.getItem();
				start(event, "Point2D").writeAttribute("x", point.getX()).writeAttribute("y", point.getY()).writeEndElement();
			}
		}

		public void handle(DeserializationEvent event) throws DeserializationException {
			NamedNodeMap attributes = accept(event, "Point2D", Point2D.Double.class);
			if (attributes != null) {
				event.setValue(new Point2D.Double(number(attributes, "x"), number(attributes, "y")));
			}
		}
	}

	/**
	 * Insets of this library and of AWT; the AWT ones carry type="awt".
	 */
	public static class InsetsHandler implements ReadListener, DeserializationListener {
		public void onRead(ReadEvent event) {
			Object value = event.getItem();
			// Only the AWT form writes type="awt", and handle relies on that attribute to pick the
			// class it builds.
			if (value instanceof app.geom.Insets) {
				app.geom.Insets insets = (app.geom.Insets) value;
				start(event, "Insets").writeAttribute("top", insets.top).writeAttribute("left", insets.left).writeAttribute("bottom", insets.bottom).writeAttribute("right", insets.right).writeEndElement();
			} else if (value instanceof java.awt.Insets) {
				java.awt.Insets insets = (java.awt.Insets) value;
				start(event, "Insets").writeAttribute("type", "awt").writeAttribute("top", insets.top).writeAttribute("left", insets.left).writeAttribute("bottom", insets.bottom).writeAttribute("right", insets.right).writeEndElement();
			}
		}

		public void handle(DeserializationEvent event) throws DeserializationException {
			Node node = event.getNode();
			// The type attribute is inspected before accept, so the value class handed to accept
			// already matches the form the element was written in.
			boolean awt = NodeLabelDeserializer.isElement(node, "Insets") && "awt".equals(Flags.text(node.getAttributes(), "type"));
			NamedNodeMap attributes = accept(event, "Insets", awt ? java.awt.Insets.class : app.geom.Insets.class);
			if (attributes == null) {
				return;
			}
			double top = number(attributes, "top"), left = number(attributes, "left"), bottom = number(attributes, "bottom"), right = number(attributes, "right");
			// AWT insets take int values, so each side is truncated (2.7 becomes 2). The other
			// form keeps doubles.
			event.setValue(awt ? (Object) new java.awt.Insets((int) top, (int) left, (int) bottom, (int) right) : new app.geom.Insets(top, left, bottom, right));
		}
	}

	public static class RectangleHandler implements ReadListener, DeserializationListener {
		public void onRead(ReadEvent event) {
			if (event.getItem() instanceof Rectangle2D) {
				// Every Rectangle2D subclass, java.awt.Rectangle included, is written as four
				// doubles and read back as a Rectangle2D.Double.
				Rectangle2D r = (Rectangle2D) event.getItem();
				start(event, "Rectangle2D").writeAttribute("x", r.getX()).writeAttribute("y", r.getY()).writeAttribute("width", r.getWidth()).writeAttribute("height", r.getHeight()).writeEndElement();
			}
		}

		public void handle(DeserializationEvent event) throws DeserializationException {
			NamedNodeMap attributes = accept(event, "Rectangle2D", Rectangle2D.Double.class);
			if (attributes != null) {
				event.setValue(new Rectangle2D.Double(number(attributes, "x"), number(attributes, "y"), number(attributes, "width"), number(attributes, "height")));
			}
		}
	}

	/**
	 * Dimensions; read back as java.awt.Dimension.
	 */
	public static class DimensionHandler implements ReadListener, DeserializationListener {
		public void onRead(ReadEvent event) {
			// Any Dimension2D subclass is written, but handle only answers requests that can take
			// a java.awt.Dimension.
			if (event.getItem() instanceof Dimension2D) {
				Dimension2D d = (Dimension2D) event.getItem();
				start(event, "Dimension").writeAttribute("width", d.getWidth()).writeAttribute("height", d.getHeight()).writeEndElement();
			}
		}

		public void handle(DeserializationEvent event) throws DeserializationException {
			NamedNodeMap attributes = accept(event, "Dimension", Dimension.class);
			if (attributes != null) {
				Dimension d = new Dimension();
				// Dimension.setSize(double, double) rounds each side up to an int, so a width of
				// 10.2 reads back as 11.
				d.setSize(number(attributes, "width"), number(attributes, "height"));
				event.setValue(d);
			}
		}
	}

	/**
	 * Plain BasicStroke values (line styles have their own handler).
	 */
	public static class StrokeHandler implements ReadListener, DeserializationListener {
		public void onRead(ReadEvent event) {
			Object value = event.getItem();
			// The exact class test keeps subclasses of BasicStroke out of this handler.
			if (value != null && value.getClass() == BasicStroke.class) {
				BasicStroke s = (BasicStroke) value;
				XmlWriter writer = start(event, "Stroke").writeAttribute("width", s.getLineWidth()).writeAttribute("cap", s.getEndCap()).writeAttribute("join", s.getLineJoin())
						.writeAttribute("miter", s.getMiterLimit()).writeAttribute("phase", s.getDashPhase());
				float[] dash = s.getDashArray();
				if (dash != null) {
					// The dash array becomes space-separated text, so {5.0, 3.0} gives "5.0 3.0".
					// A null array writes no dash attribute and reads back as null.
					StringBuilder text = new StringBuilder();
					for (int i = 0; i < dash.length; i++) {
						text.append(i > 0 ? " " : "").append(dash[i]);
					}
					writer.writeAttribute("dash", text.toString());
				}
				writer.writeEndElement();
			}
		}

		public void handle(DeserializationEvent event) throws DeserializationException {
			NamedNodeMap attributes = accept(event, "Stroke", BasicStroke.class);
			if (attributes == null) {
				return;
			}
			float[] dash = null;
			String text = Flags.text(attributes, "dash");
			if (text != null) {
				// Trimming first keeps split from producing an empty leading part when the text
				// starts with whitespace.
				String[] parts = text.trim().split("\\s+");
				dash = new float[parts.length];
				for (int i = 0; i < parts.length; i++) {
					dash[i] = Float.parseFloat(parts[i]);
				}
			}
			// Every attribute except dash is required through number. Cap and join are truncated
			// back to int for the BasicStroke constructor.
			event.setValue(new BasicStroke((float) number(attributes, "width"), (int) number(attributes, "cap"), (int) number(attributes, "join"),
					(float) number(attributes, "miter"), dash, (float) number(attributes, "phase")));
		}
	}

	public static class EnumHandler implements ReadListener, DeserializationListener {
		public void onRead(ReadEvent event) {
			if (event.getItem() instanceof Enum) {
				Enum value = (Enum) event.getItem();
				// The declaring class is written instead of getClass. A constant with a body is an
				// instance of an anonymous subclass, which is no enum type that valueOf would
				// accept.
				start(event, "Enum").writeAttribute("class", value.getDeclaringClass().getName()).writeAttribute("name", value.name()).writeEndElement();
			}
		}

		public void handle(DeserializationEvent event) throws DeserializationException {
			if (!NodeLabelDeserializer.isElement(event.getNode(), "Enum")) {
				return;
			}
			NamedNodeMap attributes = event.getNode().getAttributes();
			try {
				Class type = Class.forName(Flags.text(attributes, "class"));
				// The class is resolved before the type check, so an unknown class fails even when
				// the requested type could never match. A class that does not fit the requested
				// type only leaves the event unset.
				if (event.getType() == null || event.getType().isAssignableFrom(type)) {
					event.setValue(Enum.valueOf(type, Flags.text(attributes, "name")));
				}
			} catch (ClassNotFoundException | IllegalArgumentException e) {
				// IllegalArgumentException covers a name that is no constant of the class, as well
				// as a class that is no enum.
				throw new DeserializationException("Bad enum value " + Flags.text(attributes, "name"), e);
			}
		}
	}
}
