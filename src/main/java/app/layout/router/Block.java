package app.layout.router;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Collinear segments of grouped edges that share one position.
 */
class Block {
   private final ArrayList nodes = new ArrayList();

   Collection getNodes() {
      return this.nodes;
   }

   void add(NetworkNode node) {
      this.nodes.add(node);
   }
}
