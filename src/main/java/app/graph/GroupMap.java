package app.graph;

import java.util.HashMap;
import java.util.Map;

/** A writable data map backed by a hash map (or by a map that is given). */
public class GroupMap implements NodeMap2, DataAcceptor {
    private final Map<Object, Object> backing;

    public GroupMap() {
        this(new HashMap<>());
    }

    @SuppressWarnings("unchecked")
    public GroupMap(Map<?, ?> backing) {
        this.backing = (Map<Object, Object>) backing;
    }

    @Override
    public Object get(Object key) {
        return backing.get(key);
    }

    @Override
    public void set(Object key, Object value) {
        backing.put(key, value);
    }

    public void put(Object key, Object value) {
        set(key, value);
    }
}
