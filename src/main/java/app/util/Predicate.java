package app.util;

import app.graph.NodeMap2;

/** A data provider that answers a yes/no question per key; subclasses override any one of its methods. */
public class Predicate implements NodeMap2 {
    public boolean test(Object key) {
        return false;
    }

    public boolean accept(Object key) {
        return test(key);
    }

    @Override
    public Object get(Object key) {
        return Boolean.valueOf(accept(key));
    }

    @Override
    public boolean getBool(Object key) {
        Object v = get(key);
        return v instanceof Boolean && (Boolean) v;
    }
}
