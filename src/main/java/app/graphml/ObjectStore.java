package app.graphml;

import java.util.HashMap;

/**
 * Services keyed by their exact class.
 */
public class ObjectStore extends HashMap {
	public ObjectStore() {
		super();
	}
}
