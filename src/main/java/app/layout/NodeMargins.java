/*
 * Keeps per-node margins as four public sides and looks them up in the environment's map under
 * KEY. Nodes without an entry, or environments without such a map, get the shared NONE instance.
 * Equality and hashing compare the four sides by value.
 */
package app.layout;

import app.geometry.Environment;
import app.graph.Node2;
import app.graph.NodeMap2;

/**
 * Extra space a node keeps free around itself.
 */
public class NodeMargins {
   /** Node data key of the NodeMargins of each node. */
   public static final Object KEY = "NodeMargins.KEY";
   /**
    * All four sides are zero; of returns this instance rather than null.
    */
   public static final NodeMargins NONE = new NodeMargins();
   public double top;
   public double right;
   public double bottom;
   public double left;

   public NodeMargins() {
   }

   public NodeMargins(double top, double right, double bottom, double left) {
      this.top = top;
      this.right = right;
      this.bottom = bottom;
      this.left = left;
   }

   public static boolean hasMargins(Environment graph) {
      return graph.getMap(KEY) != null;
   }

   /** The margins of the node; NONE without an entry. */
   public static NodeMargins of(Environment graph, Node2 node) {
      NodeMap2 map = graph.getMap(KEY);
      // Casts each map value to NodeMargins, so the map must hold only these.
      NodeMargins margins = map != null ? (NodeMargins)map.get(node) : null;
      return margins != null ? margins : NONE;
   }

   public boolean equals(Object o) {
      if(!(o instanceof NodeMargins)) {
         return false;
      }
      NodeMargins m = (NodeMargins)o;
      return m.top == this.top && m.right == this.right && m.bottom == this.bottom && m.left == this.left;
   }

   public int hashCode() {
      // Combines the side hashes as a base-31 polynomial in the order top, right, bottom, left.
      return Double.hashCode(this.top) * 31 * 31 * 31 + Double.hashCode(this.right) * 31 * 31 + Double.hashCode(this.bottom) * 31 + Double.hashCode(this.left);
   }
}
