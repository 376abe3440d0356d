/*
 * Writes each edge's route object as the data of a key marked with yfiles.type "edgegraphics".
 * extractValue looks up the edge's route in the context's graph, and writeValue hands it back to
 * the context's serialize so that the registered serializers write it.
 */
package app.graphml.creation;

import app.draw.Graph;
import app.graph.Edge;
import app.graphml.serialize.DataSerializer;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.NameTriple;
import app.graphml.serialize.SerializationException;

import java.util.Collection;

/**
 * Writes the realizer of each edge as the data of an edgegraphics key.
 */
public class EdgeGraphicsOutputHandler extends DataSerializer {
	public EdgeGraphicsOutputHandler() {
	}

	public Collection getKeyAttributes() {
		// The marker is added to the collection the superclass returns, so its other key
		// attributes stay.
		Collection attributes = super.getKeyAttributes();
		attributes.add(new NameTriple("yfiles.type", null, "edgegraphics"));
		return attributes;
	}

	protected Object extractValue(GraphModel context, Object item) {
		// Assumes the context's graph is a Graph and the item an Edge; anything else fails with
		// ClassCastException.
		return ((Graph) context.getGraph()).routeOf((Edge) item);
	}

	protected void writeValue(GraphModel context, Object value) throws SerializationException {
		context.serialize(value);
	}
}
