/*
 * Writes a node label as attributes and children of an element the caller has already opened. The
 * order is the shared attributes, an optional Icon element, the model elements and finally the
 * text, which is the layout AbstractNodeLabelReader reads back. Icon, model and parameter go
 * through the context's serializers.
 */
package app.graphml.creation;

import app.draw.LabelBase;
import app.draw.NodeLabel;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;

import java.awt.Font;

/**
 * Writes the content of one NodeLabel element: the label's attributes, its text and its model.
 */
public abstract class AbstractNodeLabelWriter {
	protected AbstractNodeLabelWriter() {
	}

	public void writeLabelData(NodeLabel label, XmlWriter writer, GraphModel context) throws SerializationException {
		// Attributes must come first, while the caller's start tag is still open; modelName is an
		// attribute too, so it is written before the Icon element.
		writeLabelAttributes(label, writer);
		if (label.getLabelModel() != null) {
			writer.writeAttribute("modelName", "custom");
		}
		if (label.getIcon() != null) {
			writer.writeStartElement("y", "Icon", Flags.NS);
			context.serialize(label.getIcon());
			writer.writeEndElement();
		}
		writeLabelModel(label, writer, context);
		// The text comes last, after any child elements; the reader trims it only when such
		// elements exist.
		writer.writeText(label.getText());
	}

	static void writeLabelAttributes(LabelBase label, XmlWriter writer) {
		writer.writeAttribute("visible", label.isVisible());
		ColorCodec.writeColorAttribute(writer, "textColor", label.getTextColor());
		Font font = label.getFont();
		writer.writeAttribute("fontFamily", font.getFamily());
		writer.writeAttribute("fontSize", font.getSize());
		// Four names cover both flags: a bold italic font gives bolditalic, which the reader turns
		// back into BOLD | ITALIC.
		writer.writeAttribute("fontStyle", font.isBold() ? (font.isItalic() ? "bolditalic" : "bold") : font.isItalic() ? "italic" : "plain");
		writer.writeAttribute("configuration", label.getConfiguration());
	}

	/**
	 * The model and its parameter, each through the context's serializers.
	 */
	protected void writeLabelModel(NodeLabel label, XmlWriter writer, GraphModel context) throws SerializationException {
		if (label.getLabelModel() == null) {
			return;
		}
		writer.writeStartElement("y", "LabelModel", Flags.NS);
		context.serialize(label.getLabelModel());
		writer.writeEndElement();
		if (label.getModelParameter() != null) {
			writer.writeStartElement("y", "ModelParameter", Flags.NS);
			context.serialize(label.getModelParameter());
			writer.writeEndElement();
		}
	}
}
