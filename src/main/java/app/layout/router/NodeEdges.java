package app.layout.router;

import app.graph.Edge;
import app.graph.LinkedChain;

/**
 * Channel record of a cell. The router puts one on every cell; the driver registers one per edge
 * and cell in the cell's NodeBox, holding the segments the edge has in that cell.
 */
class NodeEdges {
   private final RoutableNode cell;
   private final double maxExtent;
   private final double spacing;
   private final Edge edge;
   private final LinkedChain edgeInfos;
   private final EdgeRoute route;
   private final int type;

   NodeEdges(RoutableNode cell, double maxExtent, double spacing) {
      this(cell, maxExtent, spacing, null, new LinkedChain(), null, 0);
   }

   NodeEdges(RoutableNode cell, double maxExtent, double spacing, Edge edge, LinkedChain edgeInfos, EdgeRoute route, int type) {
      this.cell = cell;
      this.maxExtent = maxExtent;
      this.spacing = spacing;
      this.edge = edge;
      this.edgeInfos = edgeInfos;
      this.route = route;
      this.type = type;
   }

   Edge getEdge() {
      return this.edge;
   }

   LinkedChain getEdgeInfos() {
      return this.edgeInfos;
   }

   EdgeRoute getRoute() {
      return this.route;
   }

   /** How the cell is entered: 0 straight on, 3 after a bend (its position deviates from the grid). */
   int getType() {
      return this.type;
   }
}
