package app.layout.force.cell;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * One cell of a {@link NodeGrid}; it holds the nodes whose centres lie in it.
 */
public class Cell {

  private final Members members = new Members();

  Cell() {
  }

  public Members getMembers() {
    return members;
  }

  /**
   * The member nodes of a cell.
   */
  public static class Members {

    final Collection nodes = new LinkedHashSet();

    Members() {
    }

    /**
     * The member nodes (Node2), in the order they were added.
     */
    public Collection getNodes() {
      return nodes;
    }

  }

}
