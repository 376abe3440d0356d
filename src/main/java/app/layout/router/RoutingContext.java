package app.layout.router;

import app.geometry.Environment;
import app.graph.Edge;
import app.graph.Node2;
import app.graph.Settings;

/**
 * What the stages and the search of one routing run share: the graph, the settings, the router
 * and the filter of the current search.
 */
class RoutingContext {
   private final Environment graph;
   private final RouterConfig config;
   private final Router router;
   private Filter filter;
   private Edge edge;

   RoutingContext(Environment graph, RouterConfig config, Filter filter, Router router) {
      this.graph = graph;
      this.config = config;
      this.router = router;
      this.setFilter(filter, null);
   }

   /** Starts the search of edge with its own filter. */
   void setFilter(Filter filter, Edge edge) {
      this.filter = filter;
      this.edge = edge;
      this.config.setFilter(filter);
   }

   Environment getEnvironment() {
      return this.graph;
   }

   Filter getFilter() {
      return this.filter;
   }

   RouterConfig getConfig() {
      return this.config;
   }

   Settings getGraph() {
      return this.graph;
   }

   RouterConfig getRouting() {
      return this.config;
   }

   RoutingContext.Owner getOwner() {
      return new Owner();
   }

   /** End info of edge. */
   LayerListener endsOf(Edge edge) {
      return new LayerListener(this.graph, this.filter, edge);
   }

   RoutingContext.Exempt getExempt() {
      return new Exempt();
   }

   class Owner {
      Router getRouter() {
         return RoutingContext.this.router;
      }
   }

   /**
    * The ends of the edge searched now cost nothing to cross.
    */
   class Exempt {
      boolean isExempt(Node2 node) {
         Edge current = RoutingContext.this.edge;
         return current != null && (current.source() == node || current.target() == node);
      }
   }
}
