package app.layout.force.cell;

import app.geometry.Environment;
import app.graph.Node2;
import app.graph.NodeCursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sorts the nodes into square cells by their centres, so that a repulsion can treat far cells as
 * aggregates. Cells are created when first asked for.
 */
public class NodeGrid {

  /**
   * Supplies the third coordinate of a node.
   */
  public interface CoordinateProvider {

    double coordinate(Node2 n);

  }

  /**
   * A cell with more members than this is expanded instead of aggregated.
   */
  static final double CAPACITY = 4;

  private final int cellWidth;

  private final int cellHeight;

  final CoordinateProvider zProvider;

  /** row → (column → cell), both sorted */
  private final TreeMap<Integer, TreeMap<Integer, Contact>> rows = new TreeMap<>();

  public NodeGrid(int cellW, int cellH, CoordinateProvider zProvider) {
    this.cellWidth = cellW;
    this.cellHeight = cellH;
    this.zProvider = zProvider;
  }

  /**
   * Adds every node of the graph at its current centre.
   */
  public void addGraph(Environment env) {
    for (NodeCursor nc = env.nodes(); nc.ok(); nc.next()) {
      Node2 n = nc.node();
      addAt(n, env.getCenterX(n), env.getCenterY(n), zProvider.coordinate(n));
    }
  }

  public void clear() {
    rows.clear();
  }

  public void removeAt(Node2 n, double x, double y, double z) {
    ((Contact) cellAt(x, y)).remove(n, x, y, z);
  }

  public void addAt(Node2 n, double x, double y, double z) {
    ((Contact) cellAt(x, y)).add(n, x, y, z);
  }

  /**
   * The cell that contains the point; every element is a {@link Contact}.
   */
  public Cell cellAt(double x, double y) {
    int column = (int) Math.floor(x / cellWidth);
    int row = (int) Math.floor(y / cellHeight);
    return rows.computeIfAbsent(row, r -> new TreeMap<>())
      .computeIfAbsent(column, c -> new Contact(c, row, CAPACITY));
  }

  /**
   * All cells created so far, one array per row.
   */
  public Cell[][] cells() {
    Cell[][] result = new Cell[rows.size()][];
    int i = 0;
    for (TreeMap<Integer, Contact> row : rows.values()) {
      result[i++] = row.values().toArray(new Cell[0]);
    }
    return result;
  }

  /**
   * The existing cells next to the given one (Contacts, up to eight).
   */
  public List adjacentCells(Cell c) {
    Contact cell = (Contact) c;
    List result = new ArrayList();
    for (int row = cell.row - 1; row <= cell.row + 1; row++) {
      TreeMap<Integer, Contact> columns = rows.get(row);
      if (columns == null) {
        continue;
      }
      for (Contact other : columns.subMap(cell.column - 1, true, cell.column + 1, true).values()) {
        if (other != cell) {
          result.add(other);
        }
      }
    }
    return result;
  }

  /**
   * The existing cells that are neither the given one nor next to it (Contacts).
   */
  public List distantCells(Cell c) {
    Contact cell = (Contact) c;
    List result = new ArrayList();
    for (Map.Entry<Integer, TreeMap<Integer, Contact>> row : rows.entrySet()) {
      for (Contact other : row.getValue().values()) {
        if (Math.abs(other.row - cell.row) > 1 || Math.abs(other.column - cell.column) > 1) {
          result.add(other);
        }
      }
    }
    return result;
  }

}
