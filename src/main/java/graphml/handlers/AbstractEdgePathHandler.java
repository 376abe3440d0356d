/*
 * Reads and writes an edge's path as an XML element. During reading, handle acts only when the
 * requested type is the EdgePath class and the node is an element. It then gets a target path from
 * createPath, fills it from matching Path children through GeometryIO, and sets it as the event
 * value. onRead writes an EdgePath back out by wrapping GeometryIO's Path output in an element
 * named by the three abstract getters, which subclasses supply. The EdgePath Class object is
 * looked up once and kept in the static pathClass.
 */
package graphml.handlers;

import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationEvent;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.DeserializationListener;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.ReadEvent;
import app.graphml.serialize.ReadListener;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;
import app.geometry.Environment;
import app.geometry.Sorts;
import app.geometry.EdgePath;
import app.graph.Edge;
import app.graph.Settings;

import org.w3c.dom.Node;

public abstract class AbstractEdgePathHandler implements DeserializationListener, ReadListener {
    protected AbstractEdgePathHandler() {
    }

    public abstract String getElementName();

    public abstract String getNamespaceUri();

    public abstract String getNamespacePrefix();

    public void handle(DeserializationEvent event) throws DeserializationException {
        Class type = event.getType();
        Node node = event.getNode();

        Class pathType;
        // The Class lookup happens on first use and is reused afterwards; if the class cannot be
        // found, loadClass throws NoClassDefFoundError.
        if (pathClass == null) {
            pathType = pathClass = loadClass("app.geometry.EdgePath");
        } else {
            pathType = pathClass;
        }

        // Any other requested type, or a non-element node such as text, returns without setting a
        // value, leaving the event to other listeners.
        if (type != pathType || node.getNodeType() != Node.ELEMENT_NODE) {
            return;
        }

        DeserializationContext context = event.getContext();
        EdgePath path = this.createPath(context);
        this.readPath(path, node, context);
        event.setValue(path);
    }

    /**
     * A child is read only if it is an element, its namespace equals getNamespaceUri(), and its
     * local name is Path. A child with no namespace fails the equals test instead of throwing.
     */
    void readPath(EdgePath pathToRead, Node node, DeserializationContext context) {
        int flag = GraphMLSerializer.suppressFlag;
        String namespace = this.getNamespaceUri();
        Node child = node.getFirstChild();

        while (child != null) {
            if (child.getNodeType() == Node.ELEMENT_NODE && namespace.equals(child.getNamespaceURI())
                    && "Path".equals(child.getLocalName())) {
                GeometryIO.readPathAttributes(child, pathToRead);
            }

            child = child.getNextSibling();
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * If the context value is an Edge and the graph is an Environment, the path reused is the
     * edge's existing layout, so reading updates it in place. In every other case a new Sorts
     * instance is returned.
     */
    EdgePath createPath(DeserializationContext context) {
        Object value = context.getValue();
        Settings graph = context.getGraph();
        if (value instanceof Edge && graph instanceof Environment) {
            return ((Environment) graph).getEdgeLayout((Edge) value);
        } else {
            return new Sorts();
        }
    }

    /**
     * The event is marked handled only for EdgePath values; other values, including null, pass
     * through untouched for other listeners.
     */
    public void onRead(ReadEvent event) throws SerializationException {
        Object value = event.getValue();

        if (value instanceof EdgePath) {
            this.writePath((EdgePath) value, event.getWriter(), event.getContext());
            event.setHandled(true);
        }

    }

    void writePath(EdgePath path, XmlWriter writer, GraphModel model) {
        writer.writeStartElement(this.getNamespacePrefix(), this.getElementName(), this.getNamespaceUri());
        GeometryIO.writePathElement(writer, path);
        writer.writeEndElement();
    }

    static Class pathClass;

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
     * same message, so callers such as handle need not declare it.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
