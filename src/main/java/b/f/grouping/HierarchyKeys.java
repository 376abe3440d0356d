package b.f.grouping;

/** Keys of the data providers that describe a nested graph. */
public final class HierarchyKeys {
    /** Each node's id. */
    public static final Object NODE_ID = "HierarchyKeys.NODE_ID";
    /** The id of each node's parent group node (absent at the top level). */
    public static final Object PARENT_NODE_ID = "HierarchyKeys.PARENT_NODE_ID";
    /** Whether a node is a group node. */
    public static final Object GROUP_NODE = "HierarchyKeys.GROUP_NODE";

    private HierarchyKeys() {
    }
}
