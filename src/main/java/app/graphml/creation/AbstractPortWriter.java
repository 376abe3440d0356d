/*
 * Writes a Port's data as the body of a data element and adds a yfiles.type key attribute holding
 * the subclass's type name, which the matching handler checks. extractValue passes the item
 * through unchanged, and writeValue hands only Port instances to writeBody, writing nothing for
 * anything else.
 */
package app.graphml.creation;

import app.draw.Port;
import app.graphml.serialize.DataSerializer;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.NameTriple;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;

import java.util.Collection;

/**
 * Abstract base class for writers of {@link app.draw.Port} implementations.
 *
 */
public abstract class AbstractPortWriter extends DataSerializer {


    protected AbstractPortWriter() {
    }


    /**
     * The collection from the superclass is extended in place, so it must accept add; the new
     * triple has a null namespace.
     */
    public Collection getKeyAttributes() {
        Collection metaData = super.getKeyAttributes();
        metaData.add(
            new NameTriple(
                "yfiles.type", null, this.getTypeName()));
        return metaData;
    }

    protected abstract String getTypeName();

    protected Object extractValue(GraphModel model, Object object) throws SerializationException {
        return object;
    }

    protected void writeValue(GraphModel context, Object obj)
      throws SerializationException {
        if (obj instanceof Port) {
            this.writeBody((Port)obj, context.getWriter(), context);
        }
    }

    protected abstract void writeBody(Port port, XmlWriter writer,
      GraphModel context)
      throws SerializationException; 


}
