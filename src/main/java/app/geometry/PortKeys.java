package app.geometry;

/**
 * Per-edge key of the port assignment: the value proposes the side of an edge end.
 */
public final class PortKeys
{
    public static final Object PORT_ASSIGNMENT = "PortKeys.PORT_ASSIGNMENT";

    private PortKeys()
    {
    }
}
