package app.layout;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The port candidates of a node with the number of edges each can take.
 */
public class BlockageGraph {
   /** Node data key of the BlockageGraph of each node. */
   public static final Object DPKEY = "BlockageGraph.DPKEY";
   private final ArrayList entries = new ArrayList();

   public void add(Blockage blockage, int count) {
      this.entries.add(new BlockageEntry(blockage, count));
   }

   /** Number of candidates. */
   public int size() {
      return this.entries.size();
   }

   /** The BlockageEntry objects. */
   public Iterator iterator() {
      return this.entries.iterator();
   }

   public static class BlockageEntry {
      private final Blockage blockage;
      private final int count;

      BlockageEntry(Blockage blockage, int count) {
         this.blockage = blockage;
         this.count = count;
      }

      public Blockage getBlockage() {
         return this.blockage;
      }

      /** How many edges may use the candidate. */
      public int getCount() {
         return this.count;
      }
   }
}
