/*
 * Represents one rectangular cell of a partition, given by its min and max corners and tied to the
 * partition that supplies its index, spacing and grid. Stages attach values by key, and the
 * NodeBox is built lazily from the partition on first request. routeFor turns a side into a border
 * segment. union builds a bounding pseudo-cell with id -1, and Geometry measures gaps between
 * rectangles.
 */
package app.layout.router;

import app.layout.Blockage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A cell of the obstacle partition: an axis-parallel rectangle with data the stages attach.
 */
class RoutableNode {
   private final int id;
   private final double minX;
   private final double minY;
   private final double maxX;
   private final double maxY;
   private final CellPartition partition;
   /**
    * Keyed data lives in a HashMap, so a second addData with the same key replaces the earlier
    * value.
    */
   private final HashMap data = new HashMap();
   private NodeEdges nodeEdges;
   private NodeBox nodeBox;

   RoutableNode(int id, double minX, double minY, double maxX, double maxY, CellPartition partition) {
      this.id = id;
      this.minX = minX;
      this.minY = minY;
      this.maxX = maxX;
      this.maxY = maxY;
      this.partition = partition;
   }

   Object getData(Object key) {
      return this.data.get(key);
   }

   void addData(Object key, Object value) {
      this.data.put(key, value);
   }

   void setNodeEdges(NodeEdges nodeEdges) {
      this.nodeEdges = nodeEdges;
   }

   double getMinX() {
      return this.minX;
   }

   double getMinY() {
      return this.minY;
   }

   double getMaxX() {
      return this.maxX;
   }

   double getMaxY() {
      return this.maxY;
   }

   double getWidth() {
      return this.maxX - this.minX;
   }

   double getHeight() {
      return this.maxY - this.minY;
   }

   SpatialIndex getNodeIndex() {
      return this.partition.getIndex();
   }

   NodeBox getNodeBox() {
      // Created once, with the partition's spacing and grid as they are at the first call, and
      // then reused on every later call.
      if(this.nodeBox == null) {
         this.nodeBox = new NodeBox(this, this.partition.getSpacing(), this.partition.getGrid());
      }
      return this.nodeBox;
   }

   /**
    * The border on the given side as a segment: north and south borders are horizontal.
    */
   EdgeRoute routeFor(RoutableNode.Side side) {
      // North is the minY border and south the maxY border. A horizontal route spans minX to maxX
      // at that y, and a vertical one spans minY to maxY at that x. Any side other than the three
      // tested gives the east border at maxX.
      if(side == Side.NORTH) {
         return new EdgeRoute(this.minX, this.maxX, this.minY, true);
      } else if(side == Side.SOUTH) {
         return new EdgeRoute(this.minX, this.maxX, this.maxY, true);
      } else if(side == Side.WEST) {
         return new EdgeRoute(this.minY, this.maxY, this.minX, false);
      } else {
         return new EdgeRoute(this.minY, this.maxY, this.maxX, false);
      }
   }

   /** Unique id of the cell. */
   int getId() {
      return this.id;
   }

   RoutableNode.Geometry getGeometry() {
      return new Geometry(this.minX, this.minY, this.maxX, this.maxY);
   }

   /**
    * A pseudo-cell covering the union of the given cells, used as a search goal.
    */
   static RoutableNode union(Collection cells) {
      // The bounds start at opposite extremes so that the first cell sets them. For example, cells
      // (0,0,10,5) and (8,2,20,9) give (0,0,20,9). With an empty collection the bounds stay
      // inverted and the partition stays null. Each cell overwrites the partition, so the result
      // keeps the last cell's.
      double minX = Double.MAX_VALUE;
      double minY = Double.MAX_VALUE;
      double maxX = -Double.MAX_VALUE;
      double maxY = -Double.MAX_VALUE;
      CellPartition partition = null;
      for(Iterator it = cells.iterator(); it.hasNext();) {
         RoutableNode cell = (RoutableNode)it.next();
         minX = Math.min(minX, cell.minX);
         minY = Math.min(minY, cell.minY);
         maxX = Math.max(maxX, cell.maxX);
         maxY = Math.max(maxY, cell.maxY);
         partition = cell.partition;
      }
      // Every pseudo-cell gets id -1, so all of them hash to -1.
      return new RoutableNode(-1, minX, minY, maxX, maxY, partition);
   }

   /**
    * The hash is the id. equals is not overridden, so map keys still match by identity, and cells
    * with equal ids only share a bucket.
    */
   public int hashCode() {
      return this.id;
   }

   /**
    * A side of a cell; port candidates name their side in a bit mask (1 north, 2 south, 4 east, 8
    * west).
    */
   static class Side {
      /**
       * Four singleton instances behind a private constructor, so sides compare with ==, as
       * routeFor does.
       */
      static final RoutableNode.Side NORTH = new Side();
      static final RoutableNode.Side EAST = new Side();
      static final RoutableNode.Side SOUTH = new Side();
      static final RoutableNode.Side WEST = new Side();

      private Side() {
      }

      static RoutableNode.Side of(Blockage blockage) {
         // Bits are tested in the order north, south, east, west, and the first set one wins. So
         // mask 6 (south and east) gives SOUTH, and a mask with none of the four low bits gives
         // NORTH.
         int mask = blockage.getSideMask();
         if((mask & 1) != 0) {
            return NORTH;
         } else if((mask & 2) != 0) {
            return SOUTH;
         } else if((mask & 4) != 0) {
            return EAST;
         } else {
            return (mask & 8) != 0 ? WEST : NORTH;
         }
      }
   }

   /**
    * The rectangle of a cell, for distances between cells.
    */
   static class Geometry {
      private final double minX;
      private final double minY;
      private final double maxX;
      private final double maxY;

      Geometry(double minX, double minY, double maxX, double maxY) {
         this.minX = minX;
         this.minY = minY;
         this.maxX = maxX;
         this.maxY = maxY;
      }

      /** Manhattan gap between the two rectangles; 0 when they touch or overlap. */
      double distanceTo(RoutableNode.Geometry other) {
         // On each axis the gap is the larger of the two one-sided gaps, clamped at zero. For
         // example, (0,0,10,10) to (13,14,20,20) gives dx 3 and dy 4, so 7.
         double dx = Math.max(0.0D, Math.max(other.minX - this.maxX, this.minX - other.maxX));
         double dy = Math.max(0.0D, Math.max(other.minY - this.maxY, this.minY - other.maxY));
         return dx + dy;
      }
   }
}
