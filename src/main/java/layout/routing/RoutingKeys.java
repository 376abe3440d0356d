package layout.routing;

/**
 * Data keys of the routing geometry.
 */
public final class RoutingKeys
{
    /** Per-edge double; 0.0 marks an undirected edge. */
    public static final Object ROUTING_KEY = "RoutingKeys.ROUTING_KEY";
    /** Map of Bounds. */
    public static final Object HORIZONTAL = "RoutingKeys.HORIZONTAL";
    /** Map of Polylines. */
    public static final Object VERTICAL = "RoutingKeys.VERTICAL";

    private RoutingKeys()
    {
    }
}
