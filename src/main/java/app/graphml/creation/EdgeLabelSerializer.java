package app.graphml.creation;

import app.draw.EdgeLabel;
import app.graphml.serialize.ReadEvent;
import app.graphml.serialize.ReadListener;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;

/**
 * Writes EdgeLabel values as EdgeLabel elements: the label's attributes and its text.
 */
public class EdgeLabelSerializer implements ReadListener {
	public EdgeLabelSerializer() {
	}

	public void onRead(ReadEvent event) throws SerializationException {
		if (event.getItem() instanceof EdgeLabel) {
			EdgeLabel label = (EdgeLabel) event.getItem();
			XmlWriter writer = event.getWriter();
			writer.writeStartElement("y", "EdgeLabel", Flags.NS);
			AbstractNodeLabelWriter.writeLabelAttributes(label, writer);
			writer.writeText(label.getText());
			writer.writeEndElement();
			event.setHandled(true);
		}
	}

	/**
	 * Edge label models: an edge label is placed at the middle of its path and has no model
	 * object, so a model value reaching this serializer is one of the node label models and is
	 * written as NodeLabelSerializer.ModelSerializer writes it.
	 */
	public static class ModelSerializer extends NodeLabelSerializer.ModelSerializer {
	}
}
