package app.layout.router;

import app.graph.LinkedChain;

import java.util.ArrayList;
import java.util.List;

/**
 * Paths of grouped edges that agree on their first depth entries. split makes equal entries at
 * depth one shared entry, so the paths run through the same steps, and returns the groups that
 * still agree one step further.
 */
class ClusterItem {
   private final List configs;
   private final int depth;

   ClusterItem(List configs, int depth, BoundsProvider grid) {
      this.configs = configs;
      this.depth = depth;
   }

   LinkedChain split() {
      LinkedChain result = new LinkedChain();
      ArrayList rest = new ArrayList(this.configs);
      while(!rest.isEmpty()) {
         Subtree first = ((Config)rest.get(0)).getSubtree();
         ArrayList same = new ArrayList();
         same.add(rest.remove(0));
         if(first.size() <= this.depth) {
            continue;
         }
         PathEntry shared = first.get(this.depth);
         for(int i = rest.size() - 1; i >= 0; i--) {
            Subtree other = ((Config)rest.get(i)).getSubtree();
            if(other.size() > this.depth && sameStep(shared, other.get(this.depth))) {
               // the other path now runs through the shared entry
               other.set(this.depth, shared);
               if(other.size() > this.depth + 1) {
                  other.get(this.depth + 1).setParent(shared);
               }
               same.add(rest.remove(i));
            }
         }
         if(same.size() > 1) {
            result.add(new ClusterItem(same, this.depth + 1, null));
         }
      }
      return result;
   }

   private static boolean sameStep(PathEntry a, PathEntry b) {
      return a == b || a.getNode() == b.getNode() && a.getSegment() == b.getSegment() && (a.getSegment() == null || a.getRoute().matches(b.getRoute()));
   }
}
