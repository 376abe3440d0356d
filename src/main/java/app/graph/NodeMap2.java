package app.graph;

/** Read access to data stored per graph element (or any key). */
public interface NodeMap2 {
    Object get(Object key);

    default int getInt(Object key) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    default double getDouble(Object key) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : 0.0;
    }

    default float getFloat(Object key) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).floatValue() : 0.0f;
    }

    default boolean getBool(Object key) {
        Object v = get(key);
        return v instanceof Boolean && (Boolean) v;
    }

    /** Whether a value is stored for the key that is neither null nor {@code false}. */
    default boolean contains(Object key) {
        Object v = get(key);
        return v != null && !Boolean.FALSE.equals(v);
    }

    /** The number stored for the key, 1.0 when there is none. */
    default double costOf(Object key) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : 1.0;
    }
}
