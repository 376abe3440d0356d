/*
 * Writes and reads the ShapeNode element in the yWorks GraphML namespace for ShapeNodeRealizer
 * instances, building on the Flags base class. serialize lets the base class write its part first,
 * then appends a Shape element carrying the shape type name and, only when a drop shadow is set, a
 * DropShadow element with its offsets and color. parseNode likewise runs the base parse first,
 * then walks the element's children and applies Shape, BorderStyle and DropShadow settings to the
 * realizer. Shape names go through ShapeTypeNames in both directions, via overridable hooks.
 */
package app.graphml.creation;

import app.draw.Anchor2;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationException;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;
import app.shape.node.ShapeTypeNames;
import app.draw.ShapeNodeRealizer;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ShapeNodeSerializer extends Flags {
    /**
     * Cached result of getRealizerClass, filled on the first call and shared by all instances.
     */
    static Class realizerClass;

    @Override
    public String getElementName() {
        return "ShapeNode";
    }

    @Override
    public String getNamespaceUri() {
        return "http://www.yworks.com/xml/graphml";
    }

    @Override
    public Class getRealizerClass() {
        if (realizerClass == null) {
            realizerClass = loadClass("app.draw.ShapeNodeRealizer");
        }
        return realizerClass;
    }

    @Override
    public void serialize(Anchor2 realizer, XmlWriter xmlWriter, GraphModel graphModel) throws SerializationException {
        super.serialize(realizer, xmlWriter, graphModel);
        ShapeNodeRealizer shapeRealizer = (ShapeNodeRealizer) realizer;
        // The Shape element is written for every realizer, even one with the default type;
        // getShapeTypeName supplies the type attribute.
        xmlWriter.writeStartElement("Shape", "http://www.yworks.com/xml/graphml").writeAttribute("type", getShapeTypeName(shapeRealizer, graphModel)).writeEndElement();
        if (shapeRealizer.hasDropShadow()) {
            xmlWriter.writeStartElement("DropShadow", "http://www.yworks.com/xml/graphml").writeAttribute("offsetX", shapeRealizer.getShadowOffsetX()).writeAttribute("offsetY", shapeRealizer.getShadowOffsetY());
            ColorCodec.writeColorAttribute(xmlWriter, "color", shapeRealizer.getShadowColor());
            xmlWriter.writeEndElement();
        }
    }

    @Override
    protected void writeBorderStyle(Anchor2 realizer, XmlWriter xmlWriter) {
        // A raised shape uses the base border output unchanged; otherwise the writer is wrapped so
        // that the first attribute recorded also adds raised="false".
        if (((ShapeNodeRealizer) realizer).isRaised()) {
            super.writeBorderStyle(realizer, xmlWriter);
            if (!Flags.flag) {
                return;
            }
        }
        super.writeBorderStyle(realizer, new BorderStyleWriter(xmlWriter));
    }

    /**
     * Subclasses can override this and parseShapeType to change the name mapping; the graph model
     * is not used here.
     */
    protected String getShapeTypeName(ShapeNodeRealizer realizer, GraphModel graphModel) {
        return ShapeTypeNames.getName(realizer.getShapeType());
    }

    @Override
    public void parseNode(Anchor2 anchor, Node node, DeserializationContext deserializationContext) throws DeserializationException {
        boolean flag = Flags.flag;
        ShapeNodeRealizer shapeRealizer = (ShapeNodeRealizer) anchor;
        super.parseNode(shapeRealizer, node, deserializationContext);
        Node child = node.getFirstChild();
        while (child != null) {
            // Text and comment children are skipped.
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                String localName = child.getLocalName();
                if ("Shape".equals(localName)) {
                    Node typeNode = child.getAttributes().getNamedItem("type");
                    if (typeNode != null) {
                        shapeRealizer.setShapeType(parseShapeType(typeNode.getNodeValue(), deserializationContext));
                    }
                }
                if ("BorderStyle".equals(localName)) {
                    Node raisedNode = child.getAttributes().getNamedItem("raised");
                    if (raisedNode != null) {
                        // Only the text false, in any case such as FALSE, clears raised; any other
                        // value, like yes, sets it.
                        boolean notRaised = "false".equalsIgnoreCase(raisedNode.getNodeValue());
                        shapeRealizer.setRaised(!notRaised);
                    }
                }
                if ("DropShadow".equals(localName)) {
                    NamedNodeMap attributes = child.getAttributes();
                    Node offsetXNode = attributes.getNamedItem("offsetX");
                    if (offsetXNode != null) {
                        // Byte.parseByte accepts only -128 to 127; a value such as 200 or 1.5
                        // throws NumberFormatException rather than a DeserializationException.
                        shapeRealizer.setShadowOffsetX(Byte.parseByte(offsetXNode.getNodeValue()));
                    }
                    Node offsetYNode = attributes.getNamedItem("offsetY");
                    if (offsetYNode != null) {
                        shapeRealizer.setShadowOffsetY(Byte.parseByte(offsetYNode.getNodeValue()));
                    }
                    Node colorNode = attributes.getNamedItem("color");
                    if (colorNode != null) {
                        shapeRealizer.setShadowColor(ColorCodec.parse(colorNode.getNodeValue()));
                    }
                }
            }
            child = child.getNextSibling();
            if (flag) {
                break;
            }
        }
    }

    protected byte parseShapeType(String value, DeserializationContext deserializationContext) {
        return ShapeTypeNames.getShapeType(value);
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so getRealizerClass
     * needs no throws clause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Adds raised="false" the first time the hook is invoked.
    private static final class BorderStyleWriter extends DelegatingXmlWriter {
        private boolean first = true;

        BorderStyleWriter(XmlWriter xmlWriter) {
            super(xmlWriter);
        }

        @Override
        void recordAttribute(String namespaceUri, String localName, String value) {
            // Only the first call writes raised; each writeBorderStyle call builds a fresh
            // wrapper, so it appears once per border style.
            if (this.first) {
                this.first = false;
                this.delegate.writeAttribute("raised", "false");
            }
        }
    }
}
