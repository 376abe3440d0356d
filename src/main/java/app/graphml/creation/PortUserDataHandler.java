/*
 * Reads user data onto a port through NodeKeys.read, using the converter from createResolver to
 * turn the element back into an object.
 */
package app.graphml.creation;

import app.draw.Port;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationException;
import app.util.Converter;
import app.util.ConverterRegistry;

import org.w3c.dom.Node;

/**
 * Handler implementation for {@link app.draw.Port} instances.
 */
public class PortUserDataHandler extends AbstractPortHandler {

    public String getTypeName() {
        return "portuserdata";
    }

    public void parseInto(Port port, Node node,
      DeserializationContext ctx)
      throws DeserializationException {
        Object userData = NodeKeys.read(
          node, ctx, this.createResolver());
        // A null result leaves any existing user data on the port instead of clearing it.
        if (userData != null) {
            port.setUserData(userData);
        }
    }

    /**
     * Subclasses may override this to supply another converter for reading.
     */
    protected Converter createResolver() {
        return ConverterRegistry.getDefault();
    }

}
