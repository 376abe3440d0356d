/*
 * Writes a port's geometry for the portgeometry type, which PortGeometryHandler reads. The output
 * is a Geometry element in the yworks graphml namespace, and the context serializes the geometry
 * object itself between its start and end tags.
 */
package app.graphml.creation;

import app.draw.Port;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;

/**
 * Serializer for {@link app.draw.PortConstraint} objects.
 *
 */
public class PortGeometryWriter extends AbstractPortWriter {


    protected String getTypeName() {
        return "portgeometry";
    }

    protected void writeBody(Port port, XmlWriter writer,
      GraphModel context)
      throws SerializationException {
        writer.writeStartElement(
            "Geometry", "http://www.yworks.com/xml/graphml");
        context.serialize(
            port.getGeometry());
        writer.writeEndElement();
    }

}
