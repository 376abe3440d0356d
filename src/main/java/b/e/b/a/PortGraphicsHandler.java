package b.e.b.a;

import app.draw.Port;
import app.graphml.creation.AbstractPortHandler;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationException;

import org.w3c.dom.Node;

/**
 * Handler implementation for {@link app.draw.Port} instances.
 */
public class PortGraphicsHandler extends AbstractPortHandler {


    /** A lazy load field. */
    static Class configuratorClass;


    /**
     * Turns a missing class into NoClassDefFoundError so the lazy lookup below needs no checked
     * exception handling.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }


    /**
     * Configures a port from a graphics element whose configuration the port
     * does not accept.
     */
    public interface Configurator {


        /**
         * Called only after Port.setConfiguration rejected the value. It receives the whole
         * graphics element.
         */
        void configure(Port port, Node graphicsNode,
          DeserializationContext ctx);

    }

    public String getTypeName() {
        return "portgraphics";
    }

    public void parseInto(Port port, Node node,
      DeserializationContext ctx)
      throws DeserializationException {
        // The configuration attribute is required.
        Node config = node.getAttributes().getNamedItem("configuration");
        if (config == null) {
            throw new DeserializationException(
              "Missing attribute configuration for element Graphics.");
        }
        try {
            port.setConfiguration(config.getNodeValue());
        } catch (IllegalArgumentException e) {
            // The lookup key is the Class of interface Configurator, resolved once and cached. Without a
            // registered configurator, the rejected configuration becomes a
            // DeserializationException.
            Configurator configurator = (Configurator) ctx.lookup(
                PortGraphicsHandler.configuratorClass == null ? PortGraphicsHandler.configuratorClass = PortGraphicsHandler.loadClass("b.e.b.a.PortGraphicsHandler$Configurator") : PortGraphicsHandler.configuratorClass);
            if (configurator == null) {
                throw new DeserializationException(
                  "Unknown configuration " + config.getNodeValue(), e);
            }
            configurator.configure(port, node, ctx);
        }
        // The selected attribute is optional and leaves the selection unchanged when absent.
        // Boolean.valueOf yields true only for "true" in any case.
        config = node.getAttributes().getNamedItem("selected");
        if (config != null) {
            port.setSelected(Boolean.valueOf(config.getNodeValue()).booleanValue());
        }
    }

}
