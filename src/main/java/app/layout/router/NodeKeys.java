package app.layout.router;

import java.util.List;

/**
 * Base of the search extensions: hooks the cell search calls around and during the search of one
 * edge. The base adds no cost.
 */
class NodeKeys {
   private RoutingContext context;
   private NetworkView searchState;

   protected void startSearch(RoutingContext context) {
      this.context = context;
   }

   protected void endSearch() {
      this.context = null;
      this.searchState = null;
   }

   protected void beginNode(NetworkView view) {
      this.searchState = view;
   }

   protected void processNodes(NetworkView view) {
   }

   protected void prepareSearch(NetworkView view) {
   }

   protected void completeSearch(NetworkView view) {
   }

   /** Extra cost of a new entry. */
   protected double penaltyFor(PathEntry entry) {
      return 0.0D;
   }

   /** Estimate of the cost still to come from the entry. */
   protected double heuristicCost(PathEntry entry) {
      return 0.0D;
   }

   /** Adds extra start entries. */
   protected void addCandidates(List list) {
   }

   /** Cost of the step from path into cell to through the border. */
   protected double penaltyCost(PathEntry path, RoutableNode to, EdgeRoute border, NodeEdges out, double base) {
      return 0.0D;
   }

   /**
    * Adds the step cost of each candidate border i to costs[i].
    */
   void addPenalty(PathEntry from, RoutableNode to, EdgeRoute[] borders, NodeEdges[] outgoing, double[] baseCosts, double[] costs) {
      for(int i = 0; i < borders.length; i++) {
         costs[i] += this.penaltyCost(from, to, borders[i], outgoing[i], baseCosts[i]);
      }
   }

   RoutingContext getContext() {
      return this.context;
   }

   NetworkView getSearchState() {
      return this.searchState;
   }

   /** Records a named cost of the current step in the search state (added to it when add is set). */
   void setCost(String name, double value, boolean add) {
      this.searchState.report(name, value, add);
   }

   void reportCost(String name, double value, boolean add) {
      this.searchState.report(name, value, add);
   }
}
