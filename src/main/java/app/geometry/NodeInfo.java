package app.geometry;

import app.graph.Edge;
import app.graph.NodeMap2;

/**
 * A port constraint: the side of the node an edge end must use (0 any, 1 north, 2 south, 4 east,
 * 8 west); a strong one also keeps the end's current offset.
 */
public class NodeInfo {
   /** Edge data key: the NodeInfo at the source. */
   public static final Object SOURCE_KEY = "NodeInfo.SOURCE_KEY";
   /** Edge data key: the NodeInfo at the target. */
   public static final Object TARGET_KEY = "NodeInfo.TARGET_KEY";
   private final byte side;
   private final boolean strong;

   private NodeInfo(byte side, boolean strong) {
      this.side = side;
      this.strong = strong;
   }

   public static NodeInfo create(byte side, boolean strong) {
      return new NodeInfo(side, strong);
   }

   /** True when the edge has a port constraint at one of its ends. */
   public static boolean usesPorts(Environment graph, Edge edge) {
      NodeMap2 source = graph.getMap(SOURCE_KEY);
      NodeMap2 target = graph.getMap(TARGET_KEY);
      return source != null && source.get(edge) != null || target != null && target.get(edge) != null;
   }

   public byte getSide() {
      return this.side;
   }

   public boolean hasOffset() {
      return this.strong;
   }

   public byte offset() {
      return this.side;
   }
}
