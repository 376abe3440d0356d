/*
 * Writes an edge's layout as a data value. extractValue fetches the edge's layout from the model's
 * graph, and writeValue hands EdgePath values to the model to serialize. The key carries the
 * edgegraphics type marker.
 */
package graphml.handlers;

import app.graphml.serialize.DataSerializer;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.NameTriple;
import app.graphml.serialize.SerializationException;
import app.geometry.Environment;
import app.geometry.EdgePath;
import app.graph.Edge;

import java.util.Collection;

public class EdgeGraphicsSerializer extends DataSerializer {
    protected void writeValue(GraphModel model, Object value) throws SerializationException {
        try {
            // Values that are not EdgePath, including null, produce no output.
            if (value instanceof EdgePath) {
                model.serialize(value);
            }

        } catch (SerializationException e) {
            throw e;
        }
    }

    protected Object extractValue(GraphModel model, Object item) {
        // Both casts are unchecked. An item that is not an Edge, or a graph that is not an
        // Environment, throws ClassCastException.
        Edge edge = (Edge) item;
        Environment environment = (Environment) model.getGraph();
        return environment.getEdgeLayout(edge);
    }

    public Collection getKeyAttributes() {
        Collection attributes = super.getKeyAttributes();
        // Adds the edgegraphics type marker, which is the same value EdgeGraphicsHandler.accepts
        // looks for when reading.
        attributes.add(new NameTriple("yfiles.type", null, "edgegraphics"));
        return attributes;
    }
}
