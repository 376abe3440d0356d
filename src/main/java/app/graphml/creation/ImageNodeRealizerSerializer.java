/*
 * Writes and reads an image node realizer as the inherited common node content followed by one
 * Image element. On write, the image itself is registered with the HandlerRegistry found in the
 * context, and only the id it returns is stored in the element. On read, that id is resolved
 * through the ElementSerializer found in the context. Both sides skip the resource step when the
 * context holds no such registry.
 */
package app.graphml.creation;

import app.draw.Anchor2;
import app.draw.ImageNodeRealizer;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.XmlNodes;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;

import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Node;

/**
 * ImageNode: the common node content and an Image element with the image URL, the alpha flag and
 * the id of the image, which is written once among the shared resources.
 */
public class ImageNodeRealizerSerializer extends Flags {
	public ImageNodeRealizerSerializer() {
	}

	public String getNodeTypeName() {
		return "ImageNode";
	}

	public Class getRealizerClass() {
		return ImageNodeRealizer.class;
	}

	public void writeRealizer(Anchor2 realizer, XmlWriter writer, GraphModel context) throws SerializationException {
		super.writeRealizer(realizer, writer, context);
		ImageNodeRealizer image = (ImageNodeRealizer) realizer;
		writer.writeStartElement("y", "Image", NS);
		if (image.getImageURL() != null) {
			writer.writeAttribute("href", image.getImageURL().toString());
		}
		// The alpha flag is written even when it is false. On reading, a missing attribute also
		// counts as false.
		writer.writeAttribute("alphaImage", image.isAlphaImage());
		HandlerRegistry resources = (HandlerRegistry) context.lookup(HandlerRegistry.class);
		if (image.getImage() != null && resources != null) {
			// Without a registry in the context, the element carries only href and alphaImage.
			writer.writeAttribute("refid", resources.register(image.getImage(), GraphmlHandler.ImageSerializer.getInstance()).getId());
		}
		writer.writeEndElement();
	}

	public void parseRealizer(Anchor2 realizer, Node element, DeserializationContext context) throws DeserializationException {
		super.parseRealizer(realizer, element, context);
		ImageNodeRealizer image = (ImageNodeRealizer) realizer;
		Node child = XmlNodes.findChild(element, "Image", NS);
		// Without an Image child, the realizer keeps whatever URL, alpha flag and image the common
		// parsing left on it.
		if (child != null) {
			String href = text(child.getAttributes(), "href");
			if (href != null) {
				try {
					image.setImageURL(new URL(href));
				} catch (MalformedURLException e) {
					throw new DeserializationException("Bad image URL " + href, e);
				}
			}
			image.setAlphaImage("true".equals(text(child.getAttributes(), "alphaImage")));
			String id = text(child.getAttributes(), "refid");
			ElementSerializer resources = (ElementSerializer) context.lookup(ElementSerializer.class);
			if (id != null && resources != null) {
				Object data = resources.getResource(id, GraphmlHandler.ImageDeserializer.getInstance(), Image.class, context);
				// A refid that the registry cannot resolve is an error rather than a node without
				// an image.
				if (data == null) {
					throw new DeserializationException("Unknown image resource " + id);
				}
				image.setImage((Image) data);
			}
		}
	}
}
