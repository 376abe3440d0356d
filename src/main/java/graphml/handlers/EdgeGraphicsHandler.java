/*
 * Claims data elements whose type attribute is edgegraphics and reads their content as an
 * EdgePath. accepts decides whether an element belongs to this handler. deserializeValue passes
 * the first child element back to the context, asking for the EdgePath class. The handler is built
 * disabled with Mapper.ALL, and its store and handle methods are empty, so the value it produces
 * is not stored by this class.
 */
package graphml.handlers;

import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.Mapper;
import app.graphml.deserial.ScopedValueHandler;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class EdgeGraphicsHandler extends ScopedValueHandler {
    public EdgeGraphicsHandler() {
        super(Mapper.ALL);
        this.setEnabled(false);
    }

    /**
     * Does nothing, so the deserialized path is not attached to the item here.
     */
    protected void store(DeserializationContext context, Object item, Object value) {
    }

    public boolean accepts(Element element) {
        NamedNodeMap attributes = element.getAttributes();
        String type = null;

        // Attribute names are lower-cased before comparing, so any spelling such as YFILES.TYPE
        // matches. Only the first matching attribute is used.
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            if ("yfiles.type".equals(attribute.getNodeName().toLowerCase())) {
                type = attribute.getNodeValue();
                break;
            }
        }

        // A missing type attribute gives false. The value is compared exactly and
        // case-sensitively, so EdgeGraphics is rejected.
        return type == null ? false : "edgegraphics".equals(type);
    }

    // Deserializes the first element child as an edge path.
    protected Object deserializeValue(DeserializationContext context, Node node) throws DeserializationException {
        int flag = GraphMLSerializer.suppressFlag;
        Node child = node.getFirstChild();

        while (child != null) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Class type;
                // The EdgePath Class object is cached in the static pathClass after the first
                // lookup.
                if (pathClass == null) {
                    type = pathClass = loadClass("app.geometry.EdgePath");
                } else {
                    type = pathClass;
                }

                // Only the first element child is deserialized; text and comment nodes before it
                // are skipped.
                return context.deserialize(context, child, type);
            }

            child = child.getNextSibling();
            if (flag != 0) {
                break;
            }
        }

        // Reached when node has no element child; the result is then null.
        return null;
    }

    public void handle(DeserializationContext context) {
    }

    static Class pathClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
