package app.layout.router;

/**
 * A step of a search path: a cell, the entry it came from and the border it crossed.
 */
class PathEntry {
   private final RoutableNode node;
   private PathEntry parent;
   private EdgeRoute route;
   private EdgeRoute origin;
   private double cost;
   private boolean visited;

   PathEntry(RoutableNode node) {
      this.node = node;
   }

   PathEntry(PathEntry copy) {
      this.node = copy.node;
      this.parent = copy.parent;
      this.route = copy.route;
      this.origin = copy.origin;
      this.cost = copy.cost;
      this.visited = copy.visited;
   }

   RoutableNode getNode() {
      return this.node;
   }

   /** The cell this entry was entered from (it names the crossed border), null at a start. */
   Object getSegment() {
      return this.parent != null ? this.parent.node : null;
   }

   /** The border crossed into the cell. */
   EdgeRoute getRoute() {
      return this.route;
   }

   void setRoute(EdgeRoute route) {
      this.route = route;
   }

   /** Where on the route the path can pass coming straight from its origin (cached). */
   EdgeRoute getOrigin() {
      return this.origin;
   }

   void setOrigin(EdgeRoute origin) {
      this.origin = origin;
   }

   PathEntry getParent() {
      return this.parent;
   }

   void setParent(PathEntry parent) {
      this.parent = parent;
   }

   double getCost() {
      return this.cost;
   }

   void setCost(double cost) {
      this.cost = cost;
   }

   void setVisited(boolean visited) {
      this.visited = visited;
   }
}
