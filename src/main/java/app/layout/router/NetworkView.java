package app.layout.router;

import app.graph.Edge;
import app.graph.EdgeAction;
import app.graph.EdgeIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The search of one edge as the extensions see it: its start and end cells, its descriptor, the
 * cells settled so far and the results of the edges routed before.
 */
class NetworkView {
   private final RoutingContext context;
   private final Edge edge;
   private final List startCells;
   private final List endCells;
   private final HashSet starts;
   private final HashSet ends;
   private final NetworkView.Configs configs;
   private final NetworkView.Configuration configuration;
   private final double distanceUnit;
   private final RouteState state = new RouteState();
   private final HashSet settled = new HashSet();
   private final HashMap costs = new HashMap();
   private RoutableNode targetNode;

   NetworkView(RoutingContext context, Edge edge, List startCells, List endCells, NetworkView.Configs configs, NetworkView.Configuration configuration, double distanceUnit) {
      this.context = context;
      this.edge = edge;
      this.startCells = startCells;
      this.endCells = endCells;
      this.starts = new HashSet(startCells);
      this.ends = new HashSet(endCells);
      this.configs = configs;
      this.configuration = configuration;
      this.distanceUnit = distanceUnit;
   }

   NodeData getNodeData() {
      return this.context.getRouting().getNodeData(this.edge);
   }

   /** A pseudo-cell covering all end cells. */
   RoutableNode getTargetNode() {
      if(this.targetNode == null) {
         this.targetNode = RoutableNode.union(this.endCells);
      }
      return this.targetNode;
   }

   NetworkView.Listeners getListeners() {
      return new Listeners();
   }

   Edge getCurrentEdge() {
      return this.edge;
   }

   EdgeIterator getEdges() {
      return new EdgeAction(this.edge).edges();
   }

   NetworkView.Configs getConfigs() {
      return this.configs;
   }

   NetworkView.Configs getSubtrees() {
      return this.configs;
   }

   boolean isStartNode(RoutableNode cell) {
      return this.starts.contains(cell);
   }

   boolean isEndNode(RoutableNode cell) {
      return this.ends.contains(cell);
   }

   NetworkView.Configuration getConfiguration() {
      return this.configuration;
   }

   double getDistanceUnit() {
      return this.distanceUnit;
   }

   boolean isSettled(RoutableNode cell) {
      return this.settled.contains(cell);
   }

   void settle(RoutableNode cell) {
      this.settled.add(cell);
   }

   boolean isTarget(RoutableNode cell) {
      return this.isEndNode(cell);
   }

   void report(String name, double value, boolean add) {
      Double old = (Double)this.costs.get(name);
      this.costs.put(name, Double.valueOf(add && old != null ? old.doubleValue() + value : value));
   }

   /** Region state of the pre-analysis. */
   RouteState getRouteState() {
      return this.state;
   }

   /** True when there is nothing to search: the edge has no start or no end cell. */
   boolean hasNothingToSearch() {
      return this.startCells.isEmpty() || this.endCells.isEmpty();
   }

   int getStartCount() {
      return this.startCells.size();
   }

   RoutableNode getStartCell(int i) {
      return (RoutableNode)this.startCells.get(i);
   }

   int getEndCount() {
      return this.endCells.size();
   }

   RoutableNode getEndCell(int i) {
      return (RoutableNode)this.endCells.get(i);
   }

   /** The search observer; it watches nothing. */
   NetworkView.Observer getObserver() {
      return new Observer();
   }

   class Listeners {
      LayerListener listenerFor(Edge edge) {
         return NetworkView.this.context.endsOf(edge);
      }
   }

   /**
    * The results of the routed edges: a Config and a Subtree per edge, the Config also under its
    * Subtree.
    */
   static class Configs {
      private final HashMap configs = new HashMap();
      private final HashMap subtrees = new HashMap();

      Config configFor(Object edgeOrSubtree) {
         return (Config)this.configs.get(edgeOrSubtree);
      }

      Subtree subtreeFor(Edge edge) {
         return (Subtree)this.subtrees.get(edge);
      }

      void put(Edge edge, Config config) {
         this.configs.put(edge, config);
         this.configs.put(config.getSubtree(), config);
         this.subtrees.put(edge, config.getSubtree());
      }
   }

   /**
    * Cost settings of the search.
    */
   static class Configuration {
      private final double distancePenalty;
      private final double groupPenalty;

      Configuration(double distancePenalty, double groupPenalty) {
         this.distancePenalty = distancePenalty;
         this.groupPenalty = groupPenalty;
      }

      NetworkView.Configuration getCostSettings() {
         return this;
      }

      double getDistancePenalty() {
         return this.distancePenalty;
      }

      double getGroupPenalty() {
         return this.groupPenalty;
      }
   }

   /**
    * Debug observer of the search; it never asks for reports and ignores them.
    */
   static class Observer {
      boolean isWatching(NetworkView view) {
         return false;
      }

      void observe(PathEntry entry, Object a, List targets, Object b, NetworkView view, Object c, int[] d, int neighborCount, boolean fromSources) {
      }
   }
}
