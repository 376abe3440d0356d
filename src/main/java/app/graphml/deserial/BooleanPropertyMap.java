/*
 * Raw map of creation properties whose getBoolean reads a missing, null or non-Boolean value as
 * false.
 */
package app.graphml.deserial;

import java.util.HashMap;

public final class BooleanPropertyMap extends HashMap {
	public boolean getBoolean( Object key ) {
		Object value = get(key);
		if( value != null && value instanceof Boolean ) {
			return ((Boolean)value).booleanValue();
		}
		else {
			return false;
		}
	}
}
