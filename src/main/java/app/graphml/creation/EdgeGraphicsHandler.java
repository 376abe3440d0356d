package app.graphml.creation;

import app.graph.Edge;
import app.graph.Settings;
import app.draw.Graph;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.Mapper;
import app.graphml.deserial.ScopedValueHandler;

import app.draw.Connector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DeserializationHandler implementation for the graphics of {@link Edge} instances.
 *
 */
public class EdgeGraphicsHandler extends ScopedValueHandler {

    /** Field that lazy-loads the appropriate class. */
    static Class edgeClass;

    /**
     * Creates a new <code>EdgeGraphicsHandler</code> instance.
     */
    public EdgeGraphicsHandler() {
        super(Mapper.DEFAULT);
        // Instances start disabled.
        this.setEnabled(false);
    }

    public boolean matches(Element element) {
        NamedNodeMap attributes = element.getAttributes();
        String type = null;
        for (int i = 0; i < attributes.getLength(); ++i) {
            Node item = attributes.item(i);
            // The attribute name is compared case-insensitively and the value exactly. The last
            // matching attribute wins.
            if ("yfiles.type".equals(item.getNodeName().toLowerCase())) {
                type = item.getNodeValue();
            }
        }
        return type != null && "edgegraphics".equals(type);
    }

    protected Object deserializeValue(DeserializationContext context, Node node)
      throws DeserializationException {
        NodeList children = node.getChildNodes();
        Node child;
        if (children != null) {
            // Only the first element child is deserialized, and other children are ignored. With
            // no element child the result is null.
            for (int i = 0; i < children.getLength(); ++i) {
                if ((child = children.item(i)).getNodeType() == Node.ELEMENT_NODE) {
                    return context.deserialize(
                      context, child, EdgeGraphicsHandler.edgeClass ==
                        null ? EdgeGraphicsHandler.edgeClass =
                          EdgeGraphicsHandler.loadClass("app.draw.Connector") : 
                        EdgeGraphicsHandler.edgeClass);
                }
            }
        }
        return null;
    }

    protected void store(DeserializationContext context, Object key, Object value) {
        Settings graph = context.getGraph();
        Object element = context.getValue();
        // The value is attached only when the graph is a Graph, the current value is an Edge and
        // the data held a drawing, and otherwise it is dropped. An attached value must be a
        // Connector, or the cast fails.
        if ((graph instanceof Graph) && (element instanceof Edge) && value != null) {
            ((Graph) graph).setRealizer((Edge) element, (Connector) value);
        }
    }

    /** Does nothing. */
    public void handle(DeserializationContext context) {
    }


    /**
     * Turns a missing class into NoClassDefFoundError so the lazy lookup above needs no checked
     * exception handling.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

}
