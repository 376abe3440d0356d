/*
 * Reads a port's geometry by having the context deserialize the child element and setting it on
 * the port.
 */
package app.graphml.creation;

import app.draw.Port;
import app.draw.PortConstraint;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationException;

import org.w3c.dom.Node;

/**
 * Handler implementation for {@link PortConstraint} instances.
 *
 */
public class PortGeometryHandler extends AbstractPortHandler {

  public String getTypeName() {
      return "portgeometry";
  }

  public void parseInto(Port port, Node node,
    DeserializationContext ctx)
    throws DeserializationException {
      Object o = ctx.deserializeNode(node);
      // Any other result, null included, is dropped and the port keeps its previous geometry.
      if (o instanceof PortConstraint) {
          port.setGeometry((PortConstraint)o);
      }
  }

}
