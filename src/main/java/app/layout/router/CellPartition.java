/*
 * Cuts the routing bounds into a rectangular grid along the bounds and along every edge of every
 * link box, then answers cell lookups on that grid. applyBounds must run first: it builds the
 * sorted coordinate arrays, the cell array, the per-cell link lists and the spatial index, and
 * only then tells the listeners about each cell. Later lookups find a cell's column and row by
 * binary search on its minimum coordinates, and a box's column and row range the same way. clear
 * drops this state until applyBounds runs again.
 */
package app.layout.router;

import app.geometry.Bounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Partition of the routing area into a grid of cells whose lines run along every border of every
 * obstacle, so each cell lies either wholly inside or wholly outside each obstacle.
 */
class CellPartition implements PointCursor, Listenable {
   private final ArrayList listeners = new ArrayList();
   private final double spacing;
   private final BoundsProvider grid;
   private Bounds bounds;
   /**
    * Sorted, distinct line coordinates; xs[i] and xs[i + 1] bound column i, and ys bounds the rows
    * likewise.
    */
   private double[] xs;
   private double[] ys;
   /**
    * Indexed [column][row]; links holds, at the same index, the links whose box covers that cell.
    */
   private RoutableNode[][] cells;
   private List[][] links;
   private SpatialIndex index;

   CellPartition(double spacing, BoundsProvider grid) {
      this.spacing = spacing;
      this.grid = grid;
   }

   double getSpacing() {
      return this.spacing;
   }

   BoundsProvider getGrid() {
      return this.grid;
   }

   SpatialIndex getIndex() {
      return this.index;
   }

   public void addListener(Listenable.Listener listener) {
      this.listeners.add(listener);
   }

   public void removeListener(Listenable.Listener listener) {
      this.listeners.remove(listener);
   }

   public void applyBounds(List entries, Bounds bounds) {
      this.bounds = bounds;
      double x0 = bounds.getX();
      double x1 = bounds.getX() + bounds.getWidth();
      double y0 = bounds.getY();
      double y1 = bounds.getY() + bounds.getHeight();
      // The TreeSets sort and drop duplicates, so boxes sharing an edge add one line. Example:
      // bounds x 0..100 with boxes 20..40 and -10..5 give xs {0, 5, 20, 40, 100}, the second box
      // clamped to the bounds.
      TreeSet xSet = new TreeSet();
      TreeSet ySet = new TreeSet();
      xSet.add(Double.valueOf(x0));
      xSet.add(Double.valueOf(x1));
      ySet.add(Double.valueOf(y0));
      ySet.add(Double.valueOf(y1));
      for(Iterator it = entries.iterator(); it.hasNext();) {
         Bounds box = ((Link)it.next()).getBounds();
         xSet.add(Double.valueOf(Math.max(x0, Math.min(x1, box.getX()))));
         xSet.add(Double.valueOf(Math.max(x0, Math.min(x1, box.getX() + box.getWidth()))));
         ySet.add(Double.valueOf(Math.max(y0, Math.min(y1, box.getY()))));
         ySet.add(Double.valueOf(Math.max(y0, Math.min(y1, box.getY() + box.getHeight()))));
      }
      this.xs = toArray(xSet);
      this.ys = toArray(ySet);
      // Bounds of zero width or height leave one line and so no columns or rows.
      int columns = this.xs.length - 1;
      int rows = this.ys.length - 1;
      this.cells = new RoutableNode[columns][rows];
      this.links = new List[columns][rows];
      // Ids run column by column: the cell at column i, row j gets i * rows + j.
      int id = 0;
      for(int i = 0; i < columns; i++) {
         for(int j = 0; j < rows; j++) {
            this.cells[i][j] = new RoutableNode(id++, this.xs[i], this.ys[j], this.xs[i + 1], this.ys[j + 1], this);
            this.links[i][j] = new ArrayList(2);
         }
      }
      this.index = new SpatialIndex(this.xs, this.ys, this.cells);
      // A link covers the cells lying inside its box.
      for(Iterator it = entries.iterator(); it.hasNext();) {
         Link link = (Link)it.next();
         // span works on the unclamped box, but lower and upper stay within the line indices, so a
         // box reaching past the bounds covers only the border cells.
         int[] span = this.span(link.getBounds());
         for(int i = span[0]; i < span[1]; i++) {
            for(int j = span[2]; j < span[3]; j++) {
               this.links[i][j].add(link);
            }
         }
      }
      // Notifying only after every cell and link list exists lets a listener query neighbours and
      // links; per cell, every listener gets notifyCellCreated before any gets
      // notifyCellCompleted.
      for(int i = 0; i < columns; i++) {
         for(int j = 0; j < rows; j++) {
            // Going from the last listener down, one that removes itself during its callback does
            // not shift the ones still to be called.
            for(int k = this.listeners.size() - 1; k >= 0; k--) {
               ((Listenable.Listener)this.listeners.get(k)).notifyCellCreated(this.cells[i][j]);
            }
            for(int k = this.listeners.size() - 1; k >= 0; k--) {
               ((Listenable.Listener)this.listeners.get(k)).notifyCellCompleted(this.cells[i][j]);
            }
         }
      }
   }

   private static double[] toArray(TreeSet set) {
      double[] result = new double[set.size()];
      int i = 0;
      for(Iterator it = set.iterator(); it.hasNext();) {
         result[i++] = ((Double)it.next()).doubleValue();
      }
      return result;
   }

   /**
    * Column and row ranges [i0, i1) x [j0, j1) of the cells inside box.
    */
   private int[] span(Bounds box) {
      // Example: with xs {0, 5, 20, 40, 100}, a box from 20 to 40 gives i0 = 2 and i1 = 3, the one
      // column between 20 and 40.
      int i0 = lower(this.xs, box.getX());
      int i1 = upper(this.xs, box.getX() + box.getWidth());
      int j0 = lower(this.ys, box.getY());
      int j1 = upper(this.ys, box.getY() + box.getHeight());
      return new int[] {i0, i1, j0, j1};
   }

   // first line index at or after v
   private static int lower(double[] lines, double v) {
      int i = Arrays.binarySearch(lines, v);
      // On a miss binarySearch returns -(insertion point) - 1, so -i - 1 is the first line above
      // v.
      return i >= 0 ? i : -i - 1;
   }

   // last line index at or before v
   private static int upper(double[] lines, double v) {
      int i = Arrays.binarySearch(lines, v);
      // -i - 2 is the line just below v; the min keeps a value past the last line at the last
      // index, while one below the first line gives -1 and so an empty range.
      return Math.min(lines.length - 1, i >= 0 ? i : -i - 2);
   }

   private int column(RoutableNode cell) {
      // The first line at or after the cell's minimum x is taken as its column.
      return lower(this.xs, cell.getMinX());
   }

   private int row(RoutableNode cell) {
      return lower(this.ys, cell.getMinY());
   }

   /**
    * Order is row j - 1, column i + 1, row j + 1, column i - 1; cells on the grid's border get
    * fewer than four.
    */
   public List getOutgoing(RoutableNode cell) {
      ArrayList result = new ArrayList(4);
      int i = this.column(cell);
      int j = this.row(cell);
      if(j > 0) {
         result.add(this.cells[i][j - 1]);
      }
      if(i + 1 < this.cells.length) {
         result.add(this.cells[i + 1][j]);
      }
      if(j + 1 < this.cells[i].length) {
         result.add(this.cells[i][j + 1]);
      }
      if(i > 0) {
         result.add(this.cells[i - 1][j]);
      }
      return result;
   }

   public List getLinks(RoutableNode cell) {
      // Returns the stored list itself, so a caller's changes alter the partition.
      return this.links[this.column(cell)][this.row(cell)];
   }

   public List cellsOf(Link link) {
      ArrayList result = new ArrayList();
      // Same span as applyBounds used to fill the link lists.
      int[] span = this.span(link.getBounds());
      for(int i = span[0]; i < span[1]; i++) {
         for(int j = span[2]; j < span[3]; j++) {
            result.add(this.cells[i][j]);
         }
      }
      return result;
   }

   public List cellsIn(Bounds box) {
      return this.index.queryNodes(box);
   }

   public Bounds getBounds() {
      return this.bounds;
   }

   /**
    * After clear, the cell lookups need a new applyBounds before use.
    */
   public void clear() {
      this.cells = null;
      this.links = null;
      this.index = null;
      this.xs = null;
      this.ys = null;
      this.bounds = null;
   }
}
