package app.geometry;

/**
 * Edge data keys of port and edge groups.
 */
public class PortGroupKeys {
   /** Per-edge id: edges with the same id leave their source together. */
   public static final Object SOURCE_EDGE_GROUP_KEY = "PortGroupKeys.SOURCE_EDGE_GROUP_KEY";
   /** Per-edge id: edges with the same id reach their target together. */
   public static final Object TARGET_EDGE_GROUP_KEY = "PortGroupKeys.TARGET_EDGE_GROUP_KEY";
}
