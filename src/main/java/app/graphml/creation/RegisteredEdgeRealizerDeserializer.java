package app.graphml.creation;

import app.draw.Connector;
import app.graphml.deserial.DeserializationEvent;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.DeserializationListener;

/**
 * Reads an edge realizer given as a reference to a shared resource; each edge gets its own copy.
 */
public class RegisteredEdgeRealizerDeserializer implements DeserializationListener {
	final EdgeRealizerDeserializer deserializer;

	public RegisteredEdgeRealizerDeserializer(GraphmlHandler handler) {
		deserializer = new EdgeRealizerDeserializer(handler);
	}

	public void handle(DeserializationEvent event) throws DeserializationException {
		Object value = RegisteredNodeRealizerDeserializer.resolve(event, deserializer, Connector.class);
		if (value != null) {
			event.setValue(((Connector) value).getInstance());
		}
	}
}
