package app.util;

import app.graph.GroupMap;
import app.graph.Node2;
import java.util.Map;

/** Makes writable data maps. */
public final class Factory {
    private Factory() {
    }

    public static GroupMap createMap() {
        return new GroupMap();
    }

    public static GroupMap createWeightMap() {
        return createMap();
    }

    /** A map that reads and writes each node's value at the node's index in the array. */
    public static GroupMap createDoubleMap(final double[] values) {
        return new GroupMap() {
            @Override
            public Object get(Object key) {
                return values[((Node2) key).index()];
            }

            @Override
            public void set(Object key, Object value) {
                values[((Node2) key).index()] = ((Number) value).doubleValue();
            }
        };
    }

    /** A map backed by the given map. */
    public static GroupMap createDataMap(Map<?, ?> m) {
        return new GroupMap(m);
    }
}
