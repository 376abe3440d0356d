/*
 * Fills in an existing Port from a data element whose yfiles.type attribute names the subclass's
 * type. matches selects the element, and deserializeValue hands its first child element to
 * readInto. readInto takes the Port held as the context's current value and lets the subclass's
 * parseInto write into it. store and handle do nothing, so the only effect is the change made to
 * that port.
 */
package app.graphml.creation;

import app.draw.Port;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.Mapper;
import app.graphml.deserial.ScopedValueHandler;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A base class for creating handlers that read instances of {@link app.draw.Port}.
 *
 */
public abstract class AbstractPortHandler extends ScopedValueHandler {


    /**
     * Creates a new <code>AbstractPortHandler</code> instance.
     */
    protected AbstractPortHandler() {
        super(Mapper.DEFAULT);
        setEnabled(false);
    }


    /**
     * The attribute name is compared in lower case, so YFILES.TYPE also counts, but the value must
     * equal getTypeName exactly, case included; with several such attributes the last one wins,
     * and with none the element is rejected.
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
        return type != null && this.getTypeName().equals(type);
    }

    /**
     * Returns the name of the type to be handled.
     *
     * @return the type name
     */
    protected abstract String getTypeName();


    /**
     * Only the first element child is read; text and later elements are skipped, and with no
     * element child the result is null.
     */
    protected Object deserializeValue(DeserializationContext context, Node node)
      throws DeserializationException {
        NodeList children = node.getChildNodes();
        if (children != null) {
            for (int i = 0; i < children.getLength(); ++i) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    return this.readInto(context, child);
                }
            }
        }
        return null; 
    }

    /** Does nothing. */
    protected void store(DeserializationContext context, Object key, Object value)
      throws DeserializationException {
    }

    public void handle(DeserializationContext context)
      throws DeserializationException {
    }

    private Object readInto(DeserializationContext context, Node node)
      throws DeserializationException {
        // The context's current value must be a Port, or the cast throws ClassCastException; the
        // same port object is returned.
        Port port = (Port) context.getValue();
        this.parseInto(port, node, context);
        return port;
    }

    /**
     * The node given is the first child element of the typed data element, not that element
     * itself.
     */
    protected abstract void parseInto(Port port, Node node,
      DeserializationContext ctx)
      throws DeserializationException; 


}
