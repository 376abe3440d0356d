package app.graphml.creation;

import app.draw.LabelBase;
import app.draw.NodeLabel;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.XmlNodes;
import app.model.LabelModel;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads one NodeLabel element: inverse of AbstractNodeLabelWriter.
 */
public abstract class AbstractNodeLabelReader {
	protected AbstractNodeLabelReader() {
	}

	protected NodeLabel createLabel(DeserializationContext context, Node element) {
		return new NodeLabel();
	}

	public void readLabelData(DeserializationContext context, Node element, NodeLabel label) throws DeserializationException {
		readLabelAttributes(element, label);
		Node icon = XmlNodes.findChild(element, "Icon", Flags.NS);
		if (icon != null) {
			label.setIcon((Icon) context.deserialize(context, XmlNodes.findFirstContent(icon), Icon.class));
		}
		readLabel(context, element, label);
	}

	/**
	 * The attributes and the text (direct text children only) of a label element.
	 */
	static void readLabelAttributes(Node element, LabelBase label) throws DeserializationException {
		NamedNodeMap attributes = element.getAttributes();
		StringBuilder text = new StringBuilder();
		boolean nested = false;
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
			nested |= child.getNodeType() == Node.ELEMENT_NODE;
		}
		// the writer indents the child elements of a label (model, parameter, icon); only then is the
		// whitespace around the text not the label's own
		label.setText(nested ? text.toString().trim() : text.toString());
		String visible = Flags.text(attributes, "visible");
		if (visible != null) {
			label.setVisible(Boolean.valueOf(visible).booleanValue());
		}
		Color color = Flags.color(attributes, "textColor");
		if (color != null) {
			label.setTextColor(color);
		}
		Font font = label.getFont();
		String family = Flags.text(attributes, "fontFamily");
		String style = Flags.text(attributes, "fontStyle");
		int styleCode = font.getStyle();
		if (style != null) {
			styleCode = ("bold".equals(style) || "bolditalic".equals(style) ? Font.BOLD : 0) | ("italic".equals(style) || "bolditalic".equals(style) ? Font.ITALIC : 0);
		}
		label.setFont(new Font(family != null ? family : font.getFamily(), styleCode, (int) Flags.number(attributes, "fontSize", font.getSize())));
	}

	/**
	 * The model and its parameter, each through the context's deserializers.
	 */
	protected void readLabel(DeserializationContext context, Node element, NodeLabel label) throws DeserializationException {
		Node model = XmlNodes.findChild(element, "LabelModel", Flags.NS);
		if (model == null) {
			return;
		}
		Object value = context.deserialize(context, XmlNodes.findFirstContent(model), LabelModel.class);
		Node parameter = XmlNodes.findChild(element, "ModelParameter", Flags.NS);
		Object parameterValue = parameter == null ? null : context.deserialize(context, XmlNodes.findFirstContent(parameter), null);
		label.setModel((LabelModel) value, parameterValue);
	}

	/**
	 * The configuration attribute; an unknown name goes to the listener, or ends the read.
	 */
	static boolean applyConfiguration(Node element, LabelBase label) {
		Node configuration = element.getAttributes().getNamedItem("configuration");
		if (configuration == null) {
			return true;
		}
		try {
			label.setConfiguration(configuration.getNodeValue());
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
