/*
 * Reads and writes a node's geometry (location and size) as an XML element. handle acts only when
 * the requested type is the MutableNodeLayout class and the node is an element. It then gets a
 * target layout from createGeometry, fills it from matching Geometry children through GeometryIO,
 * and sets it as the event value. onRead writes a MutableNodeLayout back out by wrapping
 * GeometryIO's Geometry output in an element named by the abstract getters, which subclasses
 * supply. The MutableNodeLayout Class object is looked up once and cached in the static
 * geometryClass.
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
import app.geometry.Bounds;
import app.geometry.Environment;
import app.geometry.MutableNodeLayout;
import app.graph.Node2;
import app.graph.Settings;

import org.w3c.dom.Node;

public abstract class AbstractGeometryHandler implements DeserializationListener, ReadListener {
    protected AbstractGeometryHandler() {
    }

    public abstract String getElementName();

    public abstract String getNamespaceUri();

    public abstract String getNamespacePrefix();

    public void handle(DeserializationEvent event) throws DeserializationException {
        Class type = event.getType();
        Node node = event.getNode();

        Class geometryType;
        // The Class lookup happens on first use and is then reused; if the class cannot be found,
        // loadClass throws NoClassDefFoundError.
        if (geometryClass == null) {
            geometryType = geometryClass = loadClass("app.geometry.MutableNodeLayout");
        } else {
            geometryType = geometryClass;
        }

        // Other requested types and non-element nodes return without a value, so another listener
        // can answer the event.
        if (type != geometryType || node.getNodeType() != Node.ELEMENT_NODE) {
            return;
        }

        DeserializationContext context = event.getContext();
        MutableNodeLayout geometry = this.createGeometry(context);
        this.readGeometry(geometry, node, context);
        event.setValue(geometry);
    }

    /**
     * A child is read only if it is an element in the handler's namespace with local name
     * Geometry; a child with no namespace simply fails the equals test.
     */
    void readGeometry(MutableNodeLayout geometryToRead, Node node, DeserializationContext context) {
        int flag = GraphMLSerializer.suppressFlag;
        String namespace = this.getNamespaceUri();
        Node child = node.getFirstChild();

        while (child != null) {
            if (child.getNodeType() == Node.ELEMENT_NODE && namespace.equals(child.getNamespaceURI())
                    && "Geometry".equals(child.getLocalName())) {
                GeometryIO.readGeometryAttributes(child, geometryToRead);
            }

            child = child.getNextSibling();
            if (flag != 0) {
                return;
            }
        }
    }

    /**
     * If the context value is a Node2 and the graph is an Environment, the node's existing box
     * from that graph is filled in place. Otherwise a new Bounds is returned, and it starts from
     * whatever values Bounds has by default.
     */
    MutableNodeLayout createGeometry(DeserializationContext context) {
        Object value = context.getValue();
        Settings graph = context.getGraph();
        if (value instanceof Node2 && graph instanceof Environment) {
            return ((Environment) graph).getBox((Node2) value);
        } else {
            return new Bounds();
        }
    }

    /**
     * The event is marked handled only for MutableNodeLayout values; anything else is left for
     * other listeners to write.
     */
    public void onRead(ReadEvent event) throws SerializationException {
        Object value = event.getValue();

        if (value instanceof MutableNodeLayout) {
            this.writeGeometry((MutableNodeLayout) value, event.getWriter(), event.getContext());
            event.setHandled(true);
        }

    }

    /**
     * Produces the wrapper element, then a nested Geometry element, then closes the wrapper, so
     * the Geometry output is always nested one level inside.
     */
    void writeGeometry(MutableNodeLayout geometry, XmlWriter writer, GraphModel model) {
        writer.writeStartElement(this.getNamespacePrefix(), this.getElementName(), this.getNamespaceUri());
        GeometryIO.writeGeometryElement(writer, geometry);
        writer.writeEndElement();
    }

    static Class geometryClass;

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError carrying the
     * same message.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
