/*
 * Serializes a node's geometry box, looked up from the graph, as a data value whose key carries a
 * nodegraphics type attribute. extractValue takes the box for the node, and writeValue passes it
 * to the model only when it is a MutableNodeLayout, writing nothing otherwise.
 */
package graphml.handlers;

import app.graphml.serialize.DataSerializer;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.NameTriple;
import app.graphml.serialize.SerializationException;
import app.geometry.Environment;
import app.geometry.MutableNodeLayout;
import app.graph.Node2;

import java.util.Collection;

/**
 * Writes a node's geometry as a data value tagged yfiles.type="nodegraphics", which is the
 * attribute NodeGraphicsHandler accepts on input.
 */
public class NodeGraphicsSerializer extends DataSerializer {
    protected void writeValue(GraphModel model, Object value) throws SerializationException {
        if (value instanceof MutableNodeLayout) {
            model.serialize(value);
        }
    }

    protected Object extractValue(GraphModel model, Object item) {
        return ((Environment) model.getGraph()).getBox((Node2) item);
    }

    public Collection getKeyAttributes() {
        // Adds the type attribute to the base class's attributes instead of replacing them.
        Collection attributes = super.getKeyAttributes();
        attributes.add(new NameTriple("yfiles.type", null, "nodegraphics"));
        return attributes;
    }
}
