/*
 * Keeps one channel's segments in list order together with the positions a solver assigns to them,
 * stored per node object.
 */
package app.layout.router;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The segments of one channel in their order across the channel, with their positions.
 */
class Network {
   /**
    * getNodes hands out this live list, so callers add to it and sort it in place before solving.
    */
   private final ArrayList nodes = new ArrayList();
   private final HashMap positions = new HashMap();
   private final boolean reversed;

   Network(boolean reversed) {
      this.reversed = reversed;
   }

   boolean isReversed() {
      return this.reversed;
   }

   int size() {
      return this.nodes.size();
   }

   NetworkNode get(int i) {
      return (NetworkNode)this.nodes.get(i);
   }

   List getNodes() {
      return this.nodes;
   }

   void setPosition(NetworkNode node, double position) {
      this.positions.put(node, Double.valueOf(position));
   }

   /**
    * A node with no stored position reads as its range centre, so a range of [4, 8] gives 6 before
    * any placement.
    */
   double getPosition(NetworkNode node) {
      Double position = (Double)this.positions.get(node);
      return position != null ? position.doubleValue() : node.getRange().getCenter();
   }
}
