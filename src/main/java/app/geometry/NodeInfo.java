package app.geometry;

import app.graph.Edge;
import app.graph.NodeMap2;

/**
 * A port constraint: the side of a node where an edge end must attach (0 any, 1 north, 2 south,
 * 4 east, 8 west) and whether the port location is fixed (strong). Values compare by side and
 * strength.
 */
public final class NodeInfo
{
    /** Per-edge port constraint at the source, read by usesPorts. */
    public static final Object SOURCE_KEY = "NodeInfo.SOURCE_KEY";
    /** Per-edge port constraint at the target, read by usesPorts. */
    public static final Object TARGET_KEY = "NodeInfo.TARGET_KEY";

    private final byte side;
    private final boolean strong;

    private NodeInfo(byte side, boolean strong)
    {
        this.side = side;
        this.strong = strong;
    }

    public static NodeInfo create(byte side, boolean strong)
    {
        return new NodeInfo(side, strong);
    }

    public static NodeInfo of(byte side)
    {
        return create(side, false);
    }

    /** Whether a port constraint is registered for one end of the edge. */
    public static boolean usesPorts(Environment env, Edge e)
    {
        NodeMap2 source = env.getDataProvider(SOURCE_KEY);
        NodeMap2 target = env.getDataProvider(TARGET_KEY);
        return source != null && source.get(e) != null || target != null && target.get(e) != null;
    }

    public byte getSide()
    {
        return side;
    }

    public byte offset()
    {
        return getSide();
    }

    public boolean isStrong()
    {
        return strong;
    }

    public boolean hasOffset()
    {
        return isStrong();
    }

    public boolean isAnySide()
    {
        return side == 0;
    }

    public boolean isNorth()
    {
        return side == 1;
    }

    public boolean isSouth()
    {
        return side == 2;
    }

    public boolean isEast()
    {
        return side == 4;
    }

    public boolean isWest()
    {
        return side == 8;
    }

    public boolean equals(Object o)
    {
        return o instanceof NodeInfo && ((NodeInfo) o).side == side && ((NodeInfo) o).strong == strong;
    }

    public int hashCode()
    {
        return side * 2 + (strong ? 1 : 0);
    }
}
