package app.graphml.creation;

import app.draw.NodeLabel;
import app.geom.Point2;
import app.graphml.serialize.ReadEvent;
import app.graphml.serialize.ReadListener;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;
import app.model.LabelModel;
import app.util.ConverterRegistry;

import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * Writes NodeLabel values as NodeLabel elements.
 */
public class NodeLabelSerializer extends AbstractNodeLabelWriter implements ReadListener {
	public NodeLabelSerializer() {
	}

	public void onRead(ReadEvent event) throws SerializationException {
		if (event.getItem() instanceof NodeLabel) {
			XmlWriter writer = event.getWriter();
			writer.writeStartElement("y", "NodeLabel", Flags.NS);
			writeLabelData((NodeLabel) event.getItem(), writer, event.getContext());
			writer.writeEndElement();
			event.setHandled(true);
		}
	}

	/**
	 * A label model as a Model element naming its class (models are made by their no-argument
	 * constructor).
	 */
	public static class ModelSerializer implements ReadListener {
		public void onRead(ReadEvent event) throws SerializationException {
			if (event.getItem() instanceof LabelModel) {
				event.getWriter().writeStartElement("y", "Model", Flags.NS).writeAttribute("class", event.getItem().getClass().getName()).writeEndElement();
				event.setHandled(true);
			}
		}
	}

	/**
	 * A model parameter that the converters turn into text, as a Parameter element.
	 */
	public static class ParameterSerializer implements ReadListener {
		public void onRead(ReadEvent event) throws SerializationException {
			Object value = event.getItem();
			if (value != null && ConverterRegistry.getInstance().getConverter(value.getClass()) != null) {
				event.getWriter().writeStartElement("y", "Parameter", Flags.NS).writeAttribute("class", value.getClass().getName())
						.writeAttribute("value", ConverterRegistry.getDefault().format(value, value.getClass())).writeEndElement();
				event.setHandled(true);
			}
		}
	}

	/**
	 * A placement offset (a point) as a Placement element.
	 */
	public static class PlacementSerializer implements ReadListener {
		public void onRead(ReadEvent event) throws SerializationException {
			if (event.getItem() instanceof Point2) {
				Point2 point = (Point2) event.getItem();
				event.getWriter().writeStartElement("y", "Placement", Flags.NS).writeAttribute("x", point.x).writeAttribute("y", point.y).writeEndElement();
				event.setHandled(true);
			}
		}
	}

	/**
	 * An image icon as an Image element holding the PNG data.
	 */
	public static class IconSerializer implements ReadListener {
		public void onRead(ReadEvent event) throws SerializationException {
			if (event.getItem() instanceof ImageIcon) {
				Image image = ((ImageIcon) event.getItem()).getImage();
				event.getWriter().writeStartElement("y", "Image", Flags.NS);
				GraphmlHandler.ImageSerializer.getInstance().writeImage(image, event.getWriter(), event.getContext());
				event.getWriter().writeEndElement();
				event.setHandled(true);
			}
		}
	}
}
