package app.layout.router;

import java.util.ArrayList;
import java.util.List;

/**
 * The path entries of a routed edge from its first step to the entry into its end cell.
 */
class Subtree {
   private final ArrayList entries;

   Subtree(List entries) {
      this.entries = new ArrayList(entries);
   }

   PathEntry get(int i) {
      return (PathEntry)this.entries.get(i);
   }

   int size() {
      return this.entries.size();
   }

   int indexOf(Object o) {
      return this.entries.indexOf(o);
   }

   PathEntry set(int i, PathEntry entry) {
      return (PathEntry)this.entries.set(i, entry);
   }
}
