/*
 * Reads a graph node's drawing from a data element whose yfiles.type is nodegraphics.
 * deserializeValue has the context deserialize the first child element as app.draw.Anchor2. store
 * then attaches the result to the node with Graph.setRealizer. The Class object for Anchor2 is
 * loaded on first use and kept in a static field. handle does nothing, and the handler starts
 * disabled.
 */
package app.graphml.creation;

import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.Mapper;
import app.graphml.deserial.ScopedValueHandler;

import app.draw.Anchor2;
import app.draw.Graph;
import app.graph.Node2;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A handler implementation for {@link app.draw.Anchor2} instances.
 *
 */
public class NodeGraphicsHandler extends ScopedValueHandler {

    /** Field that lazy-loads the appropriate class. */
    static Class nodeClass;

    /**
     * Creates a new <code>NodeGraphicsHandler</code> instance.
     */
    public NodeGraphicsHandler() {
        super(Mapper.DEFAULT);
        this.setEnabled(false);
    }

    /**
     * The attribute name is matched ignoring case, but the value must be exactly nodegraphics; if
     * several names match, the last value read decides.
     */
    public boolean matches(Element element) {
        NamedNodeMap attributes = element.getAttributes();
        String type = null;
        for (int i = 0; i < attributes.getLength(); ++i) {
            Node item = attributes.item(i);
            if ("yfiles.type".equals(item.getNodeName().toLowerCase())) {
                type = item.getNodeValue();
            }
        }
        return type != null && "nodegraphics".equals(type);
    }

    protected Object deserializeValue(DeserializationContext context, Node node)
      throws DeserializationException {
        NodeList children = node.getChildNodes();
        Node child;
        if (children != null) {
            for (int i = 0; i < children.getLength(); ++i) {
                // Only the first element child is deserialized, and the Anchor2 class is loaded on
                // the first call and reused after that; with no element child, null is returned
                // and store then ignores it.
                if ((child = children.item(i)).getNodeType() == Node.ELEMENT_NODE) {
                    return context.deserialize(
                      context, child, NodeGraphicsHandler.nodeClass ==
                        null ? NodeGraphicsHandler.nodeClass =
                          NodeGraphicsHandler.loadClass("app.draw.Anchor2") : 
                        NodeGraphicsHandler.nodeClass);
                }
            }
        }
        return null;
    }

    /** Sets the realizer read on the node being read. */
    protected void store(DeserializationContext context, Object key, Object value) {
        // Only the key is checked to be a Node2, while the value must be an Anchor2 or the cast
        // throws ClassCastException; a non-Graph graph or a null value drops the result.
        if (context.getGraph() instanceof Graph && key instanceof Node2 && value != null) {
            ((Graph) context.getGraph()).setRealizer((Node2) key, (Anchor2) value);
        }
    }

    /** Does nothing. */
    public void handle(DeserializationContext context) {
    }


    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            // A missing class surfaces as NoClassDefFoundError, an Error rather than a checked
            // exception.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

}
