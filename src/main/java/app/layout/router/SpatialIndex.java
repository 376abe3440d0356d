/*
 * Holds grid lines xs and ys, with cells[i][j] lying between xs[i] and xs[i+1] and between ys[j]
 * and ys[j+1]. queryNodes scans every column and every row and collects each cell overlapping the
 * box; getNodes delegates to it.
 */
package app.layout.router;

import app.geometry.Bounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the cells of a regular partition that intersect a box, borders included.
 */
class SpatialIndex {
   private final double[] xs;
   private final double[] ys;
   private final RoutableNode[][] cells;

   SpatialIndex(double[] xs, double[] ys, RoutableNode[][] cells) {
      this.xs = xs;
      this.ys = ys;
      this.cells = cells;
   }

   List queryNodes(Bounds box) {
      ArrayList result = new ArrayList();
      for(int i = 0; i + 1 < this.xs.length; i++) {
         // The tests are strict, so a column whose border only touches the box is kept. A box at x
         // 10 with width 0 picks both the column ending at 10 and the one starting there.
         if(this.xs[i + 1] < box.getX() || this.xs[i] > box.getX() + box.getWidth()) {
            continue;
         }
         for(int j = 0; j + 1 < this.ys.length; j++) {
            if(this.ys[j + 1] < box.getY() || this.ys[j] > box.getY() + box.getHeight()) {
               continue;
            }
            result.add(this.cells[i][j]);
         }
      }
      return result;
   }

   List getNodes(Bounds box) {
      return this.queryNodes(box);
   }
}
