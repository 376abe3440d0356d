/*
 * Holds the fixed settings of a routing run and answers per-edge questions from them. An edge is
 * routed when the graph contains it and either there is no selection map or the map marks it true.
 * It stays pending until setDone records it. Node data comes from the current filter when that
 * gives one, otherwise from a per-edge cache filled with defaults. Every edge shares one layout of
 * width 1.0.
 */
package app.layout.router;

import app.graph.Edge;
import app.graph.NodeMap2;
import app.graph.Settings;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Settings of one routing run, and the per-edge data the search reads.
 */
class RouterConfig {
   static final boolean DEBUG = false;
   static final Object GROUP_KEY = "RouterConfig.GROUP_KEY";
   static final Object edgeStatesKey = "RouterConfig.edgeStatesKey";
   private final double baseMargin;
   private final double spacing;
   private final boolean labelCrossing;
   private final boolean nodeLabelCrossing;
   private final boolean nodeLabelOutsideOnly;
   private final BoundsProvider grid;
   private final NodeMap2 selection;
   private final RouterConfig.EdgeLayout edgeLayout = new EdgeLayout(1.0D);
   private final HashMap nodeData = new HashMap();
   /**
    * Edges finished in this run. The set only grows, so an edge once marked done is never pending
    * again for this object.
    */
   private final HashSet done = new HashSet();
   private Filter filter;

   RouterConfig(double baseMargin, double spacing, boolean labelCrossing, boolean nodeLabelCrossing, boolean nodeLabelOutsideOnly, BoundsProvider grid, NodeMap2 selection) {
      this.baseMargin = baseMargin;
      this.spacing = spacing;
      this.labelCrossing = labelCrossing;
      this.nodeLabelCrossing = nodeLabelCrossing;
      this.nodeLabelOutsideOnly = nodeLabelOutsideOnly;
      this.grid = grid;
      this.selection = selection;
   }

   void setFilter(Filter filter) {
      this.filter = filter;
   }

   /** The selected edges of the graph are routed (all without a selection). */
   boolean isRouted(Edge edge, Settings graph) {
      return graph.contains(edge) && (this.selection == null || this.selection.getBool(edge));
   }

   /** True while a routed edge still waits for its route in this run. */
   boolean isPending(Edge edge, Settings graph) {
      return this.isRouted(edge, graph) && !this.done.contains(edge);
   }

   void setDone(Edge edge) {
      this.done.add(edge);
   }

   double getBaseMargin() {
      return this.baseMargin;
   }

   double getSpacing() {
      return this.spacing;
   }

   EdgeData getData(Edge edge) {
      // Both halves are half the layout width, so with the shared width 1.0 every edge gets 0.5 on
      // each side.
      double half = this.getEdgeLayout(edge).getWidth() / 2.0D;
      return new EdgeData(half, half);
   }

   /** The descriptor of the edge; one set through the filter wins. */
   NodeData getNodeData(Edge edge) {
      // The filter is asked on every call and its answer is not cached. Only the fallback is
      // stored, so an edge without filter data gets the same default object each time.
      NodeData data = this.filter != null ? this.filter.getNodeData(edge) : null;
      if(data != null) {
         return data;
      }
      data = (NodeData)this.nodeData.get(edge);
      if(data == null) {
         // Defaults are the run's spacing and a RouteParams with the base margin, vertex weight
         // 1.0, branch and junction weights 0.0 and unconnectable penalty 1.0.
         data = new NodeData(this.spacing, new RouteParams(this.baseMargin, 1.0D, 0.0D, 0.0D, 1.0D));
         this.nodeData.put(edge, data);
      }
      return data;
   }

   boolean isLabelCrossingEnabled() {
      return this.labelCrossing;
   }

   boolean isNodeLabelCrossing() {
      return this.nodeLabelCrossing;
   }

   boolean isNodeLabelOutsideOnly() {
      return this.nodeLabelOutsideOnly;
   }

   BoundsProvider getBounds() {
      return this.grid;
   }

   /**
    * Returns the same provider as getBounds.
    */
   BoundsProvider getBoundsProvider() {
      return this.grid;
   }

   RouterConfig.EdgeLayout getEdgeLayout(Edge edge) {
      // The edge argument is not used; the single layout created with this object serves all
      // edges.
      return this.edgeLayout;
   }

   static class EdgeLayout {
      private final double width;

      EdgeLayout(double width) {
         this.width = width;
      }

      double getWidth() {
         return this.width;
      }
   }
}
