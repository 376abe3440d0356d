package app.layout.router;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The result of one routed edge: its path and the channel record of each of its entries.
 */
class Config {
   Config.Paths paths;
   private final Subtree subtree;
   private final HashMap records = new HashMap();

   Config(Subtree subtree) {
      this.subtree = subtree;
      this.paths = new Paths(subtree);
   }

   Subtree getSubtree() {
      return this.subtree;
   }

   void setEdges(PathEntry entry, NodeEdges edges) {
      this.records.put(entry, edges);
   }

   NodeEdges edgesFor(PathEntry entry) {
      return (NodeEdges)this.records.get(entry);
   }

   static class Paths {
      private final Subtree subtree;

      Paths(Subtree subtree) {
         this.subtree = subtree;
      }

      /** The entries of the path, first step first. */
      ArrayList toList() {
         ArrayList list = new ArrayList(this.subtree.size());
         for(int i = 0; i < this.subtree.size(); i++) {
            list.add(this.subtree.get(i));
         }
         return list;
      }
   }
}
