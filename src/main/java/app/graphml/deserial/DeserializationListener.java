package app.graphml.deserial;

import java.util.EventListener;

/**
 * Abstraction that delivers different kinds of events to handle the deserialization of nodes.
 */
public interface DeserializationListener extends EventListener {

	/**
	 * Called when an event is being ready to handle.
	 *
	 * @param event  the most recent event (if any).
	 * @throws DeserializationException if the event indicates that the processing can not be continued.
	 */
	void handle( DeserializationEvent event ) throws DeserializationException;
}
