package app.geometry;

/**
 * Per-edge data keys: edges with equal port-group ids share a port at their node, edges with
 * equal edge-group ids are routed together.
 */
public final class PortGroupKeys
{
    public static final Object SOURCE_PORT_GROUP_KEY = "PortGroupKeys.SOURCE_PORT_GROUP_KEY";
    public static final Object TARGET_PORT_GROUP_KEY = "PortGroupKeys.TARGET_PORT_GROUP_KEY";
    public static final Object SOURCE_EDGE_GROUP_KEY = "PortGroupKeys.SOURCE_EDGE_GROUP_KEY";
    public static final Object TARGET_EDGE_GROUP_KEY = "PortGroupKeys.TARGET_EDGE_GROUP_KEY";

    private PortGroupKeys()
    {
    }
}
