/*
 * Registers the labels of unrouted edges as padded obstacle boxes that carry a crossing cost.
 * After the delegate finishes a cell, it reports which of those labels are linked to that cell.
 * apply creates one CrossingRecord per label and adds it to the router; notifyCellCompleted reads
 * the cell's links back from the router and picks out those records. The enabled flag connects the
 * two phases.
 */
package app.layout.router;

import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.NodeMap2;
import app.geometry.Bounds;
import app.geometry.Orientation;
import app.geometry.Label;
import app.geometry.EdgePath;
import app.geometry.Environment;
import app.layout.LayoutKeys;
import app.geometry.Point2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Adds the labels of edges that are not routed as weighted obstacle entries. When a cell is
 * completed, it hands the matching labels and costs to that cell.
 */
class LabelCrossingStage extends AbstractRouterStage {
   private static final double PADDING = 3.0D;
   boolean enabled;

   public void apply(RoutingContext context, Router router) {
      boolean debug = RouterConfig.DEBUG;
      super.apply(context, router);
      RouterConfig config = context.getConfig();
      // Kept so that notifyCellCompleted does nothing when the last apply ran with the option off.
      this.enabled = config.isLabelCrossingEnabled();
      if(this.enabled) {
         // Per-label cost factors come from an optional map looked up by this key string; without
         // the map, every label costs 1.0.
         NodeMap2 costFactors = context.getEnvironment().getMap("y.layout.router.polyline.EdgeRouter.LABEL_CROSSING_COST_FACTOR_DPKEY");
         Environment graph = context.getEnvironment();
         NodeMap2 ignored = graph.getMap(LayoutKeys.IGNORED_LABELS);

         EdgeIterator edges;
         for(edges = graph.edges(); edges.valid(); edges.advance()) {
            Edge edge = edges.current();
            // only labels of edges that are not routed are obstacles
            if(!config.isRouted(edge, graph)) {
               EdgePath edgeLayout = graph.getEdgeLayout(edge);
               Point2 sourceBox = graph.boxOf(edge.getSource());
               Point2 targetBox = graph.boxOf(edge.getTarget());
               Label[] labels = graph.labelsOf(edge);
               int index = 0;

               do {
                  if(index >= labels.length) {
                     break;
                  }

                  Label label = labels[index];
                  if(debug) {
                     return;
                  }

                  // Labels present in the ignored-labels map are never turned into obstacles.
                  if(ignored == null || !ignored.contains(label)) {
                     Bounds box = crossingBox(label, edgeLayout, sourceBox, targetBox);
                     double cost = 1.0D;
                     if(costFactors != null) {
                        cost = costFactors.costOf(label);
                     }

                     router.addEntry(box, new LabelCrossingStage.CrossingRecord(label, cost));
                  }

                  ++index;
               } while(!debug);
            }

            if(!debug) {
               continue;
            }
            break;
         }

      }
   }

   private static Bounds crossingBox(Label label, EdgePath edgeLayout, Point2 sourceBox, Point2 targetBox) {
      Orientation orientation = label.getOwner().getOrientation();
      // The label's layout model places it from the edge path, both end node boxes and the label
      // index, using the owner's orientation.
      Bounds bounds = label.getLayout().layout(orientation, edgeLayout, sourceBox, targetBox, label.getIndex()).getBounds();
      // Pads by 3 on each side, so bounds (10, 10, 30, 12) become (7, 7, 36, 18); the width and
      // height each grow by twice the padding.
      return new Bounds(bounds.getX() - PADDING, bounds.getY() - PADDING, bounds.getWidth() + 6.0D, bounds.getHeight() + 6.0D);
   }

   public void notifyCellCompleted(RoutableNode cell) {
      boolean debug = RouterConfig.DEBUG;
      if(this.enabled) {
         List labels = new ArrayList();
         List costs = new ArrayList();
         // Links come from the router's delegate for this cell, and only CrossingRecord items
         // among them are used here.
         Iterator iterator = this.getRouter().getLinks(cell).iterator();

         while(iterator.hasNext()) {
            Link link = (Link)iterator.next();
            boolean isRecord = link.getItem() instanceof LabelCrossingStage.CrossingRecord;
            if(debug) {
               break;
            }

            if(isRecord) {
               LabelCrossingStage.CrossingRecord record = (LabelCrossingStage.CrossingRecord)link.getItem();
               labels.add(record.label);
               costs.add(new Double(record.cost));
            }
         }

         // The two lists are parallel, with cost i belonging to label i, and nothing is attached
         // when no record was found.
         if(labels.size() > 0) {
            cell.addData(Keys.EDGES, labels);
            cell.addData(Keys.COSTS, costs);
         }
      }

   }

   /**
    * An edge label entry and its crossing cost.
    */
   static class CrossingRecord {
      /**
       * The cost is the value from the factor map, or 1.0 by default.
       */
      private final Label label;
      private final double cost;

      private CrossingRecord(Label label, double cost) {
         this.label = label;
         this.cost = cost;
      }
   }
}
