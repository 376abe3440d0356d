/*
 * Marks edge end points as small obstacles. For each edge it collects end-point blockages at the
 * source and at the target, keeps the blocking ones whose anchor (node center plus the blockage
 * offset) lies outside the node box, and registers a 1 by 1 box centered on each such anchor with
 * the router. The blockages come from one of three sources, tried in order: port information from
 * the filter, candidate collections keyed by edge, or the blockage graph stored per node. The
 * anchor helpers are static so PortStage can reuse anchorPoint.
 */
package app.layout.router;

import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.Node;
import app.graph.NodeMap2;
import app.geometry.Bounds;
import app.geometry.Point2D;
import app.layout.Blockage;
import app.geometry.Environment;
import app.layout.BlockageGraph;
import app.geometry.NodeInfo;
import app.geometry.Point2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

class EdgeLabelStage extends AbstractRouterStage {
   private static final double UNIT = 1.0D;
   private static final double EPSILON = 1.0E-6D;

   public void apply(RoutingContext context, Router router) {
      boolean debug = RouterConfig.DEBUG;
      super.apply(context, router);
      Environment graph = context.getEnvironment();
      Filter filter = context.getFilter();
      NodeMap2 slotMap = graph.getMap(BlockageGraph.DPKEY);
      // Skips the whole pass when none of the three blockage sources can be present.
      if(filter.hasPorts() || slotMap != null || filter.hasCandidates()) {
         EdgeIterator edges = graph.edges();

         while(edges.valid()) {
            Edge edge = edges.current();
            Node source = edge.getSource();
            Node target = edge.getTarget();
            ArrayList sourceBlockages = new ArrayList();
            ArrayList targetBlockages = new ArrayList();
            // only the first matching kind of end point data is used
            if(this.usesPortPoints(graph, edge)) {
               NodeInfo info = filter.nodeInfo(edge, true);
               if(info != null) {
                  sourceBlockages.add(this.createBlockage(info, graph, edge, true));
               }

               info = filter.nodeInfo(edge, false);
               if(info != null) {
                  targetBlockages.add(this.createBlockage(info, graph, edge, false));
               }
            } else if(this.hasCandidatePoints(graph, edge)) {
               Collection candidates = filter.candidatesAt(edge, true);
               if(candidates != null && !candidates.isEmpty()) {
                  sourceBlockages.addAll(candidates);
               }

               candidates = filter.candidatesAt(edge, false);
               if(candidates != null && !candidates.isEmpty()) {
                  targetBlockages.addAll(candidates);
               }
            } else if(this.hasNodePoints(graph, edge)) {
               // Each end node's blockage graph is read on its own, so an edge can get blockages
               // at one end only.
               if(slotMap != null && slotMap.get(source) != null) {
                  Iterator slots = ((BlockageGraph)slotMap.get(source)).iterator();

                  while(slots.hasNext()) {
                     sourceBlockages.add(((BlockageGraph.BlockageEntry)slots.next()).getBlockage());
                     if(debug) {
                        break;
                     }
                  }
               }

               if(slotMap != null && slotMap.get(target) != null) {
                  Iterator slots = ((BlockageGraph)slotMap.get(target)).iterator();

                  while(slots.hasNext()) {
                     targetBlockages.add(((BlockageGraph.BlockageEntry)slots.next()).getBlockage());
                     if(debug) {
                        break;
                     }
                  }
               }
            }

            int index = 0;

            while(index < sourceBlockages.size()) {
               Blockage blockage = (Blockage)sourceBlockages.get(index);
               // Non-blocking entries and anchors inside the node are dropped. For example, a
               // center of (10, 20) with offset (15, 0) gives anchor (25, 20) and, if kept, the
               // box (24.5, 19.5, 1, 1).
               if(blockage.isBlocking() && isClearOf(graph, source, blockage)) {
                  Point2D point = anchorPoint(blockage, source);
                  Bounds box = new Bounds(point.getX() - 0.5D, point.getY() - 0.5D, UNIT, UNIT);
                  // Each entry gets a fresh LabelRecord key, so the router's key map never merges
                  // two end points.
                  this.getRouter().addEntry(box, new EdgeLabelStage.LabelRecord());
               }

               ++index;
               if(debug) {
                  break;
               }
            }

            index = 0;

            while(index < targetBlockages.size()) {
               Blockage blockage = (Blockage)targetBlockages.get(index);
               if(blockage.isBlocking() && isClearOf(graph, target, blockage)) {
                  Point2D point = anchorPoint(blockage, target);
                  Bounds box = new Bounds(point.getX() - 0.5D, point.getY() - 0.5D, UNIT, UNIT);
                  this.getRouter().addEntry(box, new EdgeLabelStage.LabelRecord());
               }

               ++index;
               if(debug) {
                  break;
               }
            }

            edges.advance();
            if(debug) {
               break;
            }
         }

      }
   }

   /**
    * Delegates to NodeInfo to decide whether this edge takes its end points from ports.
    */
   private boolean usesPortPoints(Environment graph, Edge edge) {
      return NodeInfo.usesPorts(graph, edge);
   }

   private boolean hasCandidatePoints(Environment graph, Edge edge) {
      NodeMap2 sourceMap = graph.getMap(Blockage.SOURCE_KEY);
      NodeMap2 targetMap = graph.getMap(Blockage.TARGET_KEY);
      // True when either end of the edge has an entry in the source or target candidate map; these
      // maps are keyed by edge, not by node.
      return sourceMap != null && sourceMap.get(edge) != null || targetMap != null && targetMap.get(edge) != null;
   }

   private boolean hasNodePoints(Environment graph, Edge edge) {
      NodeMap2 slotMap = graph.getMap(BlockageGraph.DPKEY);
      return slotMap != null && (slotMap.get(edge.getSource()) != null || slotMap.get(edge.getTarget()) != null);
   }

   /**
    * Adds the blockage offset to the center of the node in its own graph, which must be an
    * Environment for the cast to succeed.
    */
   static Point2D anchorPoint(Blockage blockage, Node node) {
      Point2D location = ((Environment)node.getGraph()).getCenter(node);
      double x = location.getX() + blockage.getOffsetX();
      double y = location.getY() + blockage.getOffsetY();
      return new Point2D(x, y);
   }

   // true if the anchor point lies outside the (slightly enlarged) node box
   static boolean isClearOf(Environment graph, Node node, Blockage blockage) {
      Point2 nodeBox = graph.boxOf(node);
      // Grows the box by 1e-6 on every side, so an anchor lying exactly on the border counts as
      // inside. For a node box (0, 0, 20, 40), an anchor at (20, 20) is not clear and one at (25,
      // 20) is.
      Bounds box = new Bounds(nodeBox.getX() - EPSILON, nodeBox.getY() - EPSILON, nodeBox.getWidth() + 2.0E-6D, nodeBox.getHeight() + 2.0E-6D);
      Point2D location = graph.getCenter(node);
      Point2D point = new Point2D(location.getX() + blockage.getOffsetX(), location.getY() + blockage.getOffsetY());
      return !Bounds.intersects(box.getX(), box.getY(), box.getWidth(), box.getHeight(), point.getX(), point.getY(), true);
   }

   private Blockage createBlockage(NodeInfo info, Environment graph, Edge edge, boolean atSource) {
      // The source end uses the source point and the target end uses targetPointOf.
      Point2D point = atSource?graph.sourcePointOf(edge):graph.targetPointOf(edge);
      // With an offset, the blockage is placed at the edge's end point itself; without one, it is
      // built from the node info alone.
      return info.hasOffset()?Blockage.at(point.getX(), point.getY(), info.offset()):Blockage.of(info);
   }

   private static class LabelRecord {
   }
}
