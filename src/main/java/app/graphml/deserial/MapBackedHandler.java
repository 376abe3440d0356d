/*
 * Stores each deserialized value in a replaceable GroupMap under the key passed to store; the map
 * starts as a HashMap-backed one made by Factory.
 */
package app.graphml.deserial;

import java.util.HashMap;

import app.util.Factory;

/**
 * A {@link ScopedValueHandler} that writes values to a map.
 */
public abstract class MapBackedHandler extends ScopedValueHandler {
	private app.graph.GroupMap mapping = Factory.createDataMap(new HashMap());

	protected MapBackedHandler() {
		super();
	}

	protected MapBackedHandler( Mapper custom ) {
		super(custom);
	}

	public app.graph.GroupMap getMapping() {
		return mapping;
	}

	public void setMapping( app.graph.GroupMap mapping ) {
		// Rejecting null keeps store from ever writing to a missing map.
		if( mapping == null ) {
			throw new IllegalArgumentException("value must not be null");
		}
		this.mapping = mapping;
	}

	protected void store( DeserializationContext context, Object key, Object value ) {
		getMapping().set(key, value);
	}
}
