package app.graphml.creation;

import app.draw.Port;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.XmlWriter;

/**
 * XML serializer for {@link app.draw.Port} objects.
 *
 */
public class PortGraphicsWriter extends AbstractPortWriter {


    protected String getTypeName() {
        return "portgraphics";
    }


    /** A port without configuration gets no Graphics element, since the reader requires the attribute. */
    public boolean isDefaultValue(GraphModel context) {
        return ((Port) context.getCurrentItem()).getConfiguration() == null;
    }


    protected void writeBody(Port port, XmlWriter writer,
      GraphModel context) {
        writer.writeStartElement(
            "Graphics", "http://www.yworks.com/xml/graphml");
        // The reading side, PortGraphicsHandler, requires this attribute and passes it back to setConfiguration.
        writer.writeAttribute("configuration", port.getConfiguration());
        // PortGraphicsHandler reads this back with Boolean.valueOf, which accepts only "true" in any case as true.
        writer.writeBooleanAttribute(
            "selected", port.isSelected());
        writer.writeEndElement();
    }

}
