package app.graph;

/** Write access to data stored per graph element (or any key). */
public interface DataAcceptor {
    void set(Object key, Object value);

    default void setInt(Object key, int value) {
        set(key, value);
    }

    default void setDouble(Object key, double value) {
        set(key, value);
    }

    default void setBool(Object key, boolean value) {
        set(key, value);
    }
}
