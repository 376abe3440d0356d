package app.layout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The port candidates of a node, each with the number of edges it takes.
 */
public class BlockageGraph {
  /** Per-node BlockageGraph. */
  public static final Object DPKEY = "BlockageGraph.DPKEY";

  private final List entries = new ArrayList();

  public void add(Blockage b, int count) {
    entries.add(new BlockageEntry(b, count));
  }

  public Iterator iterator() {
    return entries.iterator();
  }

  /** Number of candidates. */
  public int s() {
    return entries.size();
  }

  /** A candidate and its capacity. */
  public static class BlockageEntry {
    private final Blockage blockage;
    private final int count;

    BlockageEntry(Blockage blockage, int count) {
      this.blockage = blockage;
      this.count = count;
    }

    public Blockage getBlockage() {
      return blockage;
    }

    public int getCount() {
      return count;
    }
  }
}
