/*
 * Supplies each node's realizer, taken from the context's graph, as the data of a nodegraphics
 * key, and leaves writing it to the context's serialize call.
 */
package app.graphml.creation;

import app.draw.Graph;
import app.graph.Node2;
import app.graphml.serialize.DataSerializer;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.NameTriple;
import app.graphml.serialize.SerializationException;

import java.util.Collection;

/**
 * Writes the realizer of each node as the data of a nodegraphics key.
 */
public class NodeGraphicsOutputHandler extends DataSerializer {
	public NodeGraphicsOutputHandler() {
	}

	public Collection getKeyAttributes() {
		// The tag is added to the collection the base class returns, so the base key attributes
		// stay in place.
		Collection attributes = super.getKeyAttributes();
		attributes.add(new NameTriple("yfiles.type", null, "nodegraphics"));
		return attributes;
	}

	protected Object extractValue(GraphModel context, Object item) {
		return ((Graph) context.getGraph()).getAnchor((Node2) item);
	}

	protected void writeValue(GraphModel context, Object value) throws SerializationException {
		context.serialize(value);
	}
}
