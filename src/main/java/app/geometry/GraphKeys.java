package app.geometry;

import b.f.grouping.HierarchyKeys;

/** Keys of the data providers that a layout graph may carry. */
public final class GraphKeys {
    /** The provider of each node's id (the same key as the grouping's). */
    public static final Object nodeIdKey = HierarchyKeys.NODE_ID;

    private GraphKeys() {
    }
}
