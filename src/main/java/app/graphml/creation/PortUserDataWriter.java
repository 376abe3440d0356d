/*
 * Writes a port's user data through NodeKeys.write, tagged as portuserdata, which
 * PortUserDataHandler reads back.
 */
package app.graphml.creation;

import app.draw.Port;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;
import app.util.Converter;
import app.util.ConverterRegistry;

/**
 * A serializer for user data attached to {@link app.draw.Port}s.
 *
 */
public class PortUserDataWriter extends AbstractPortWriter {


    protected String getTypeName() {
        return "portuserdata";
    }


    protected void writeBody(Port port, XmlWriter writer,
      GraphModel context)
      throws SerializationException {
        NodeKeys.write(
            port.getUserData(), context, writer, this.createResolver());
    }


    /**
     * Override to change the converter used when writing; PortUserDataHandler takes its converter
     * from its own createResolver.
     */
    protected Converter createResolver() {
        return ConverterRegistry.getDefault();
    }

}
