/*
 * Turns node labels into cost-weighted obstacle boxes padded by 3, and later reports to each
 * completed cell the labels linked to it together with their costs. apply places each label with
 * its layout model relative to the node box and wraps it in an EdgeRecord; notifyCellCompleted
 * filters the cell's links for those records. The enabled flag set in apply gates both steps.
 */
package app.layout.router;

import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap2;
import app.geometry.Bounds;
import app.geometry.Orientation;
import app.geometry.Environment;
import app.layout.LayoutKeys;
import app.layout.NodeLabel;
import app.geometry.Point2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Adds node labels as weighted obstacle entries, checking the labels of every node whatever the
 * filter says. When a cell is completed, it hands the matching labels and costs to that cell.
 */
class NodeLabelCrossingStage extends AbstractRouterStage {
   private static final double PADDING = 3.0D;
   boolean enabled;

   public void apply(RoutingContext context, Router router) {
      boolean debug = RouterConfig.DEBUG;
      super.apply(context, router);
      // Kept so that notifyCellCompleted does nothing when the last apply ran with the option off.
      this.enabled = context.getConfig().isNodeLabelCrossing();
      if(this.enabled) {
         // Optional per-label cost factors are stored under this key string; when the map is
         // missing, every label costs 1.0.
         NodeMap2 costFactors = context.getEnvironment().getMap("y.layout.router.polyline.EdgeRouter.LABEL_CROSSING_COST_FACTOR_DPKEY");
         boolean outsideOnly = context.getConfig().isNodeLabelOutsideOnly();
         Environment graph = context.getEnvironment();
         NodeMap2 ignored = graph.getMap(LayoutKeys.IGNORED_LABELS);

         NodeCursor nodes;
         for(nodes = graph.nodes(); nodes.valid(); nodes.advance()) {
            Node node = nodes.current();
            Point2 box = graph.boxOf(node);
            NodeLabel[] labels = graph.nodeLabelsOf(node);
            int index = 0;

            do {
               if(index >= labels.length) {
                  break;
               }

               NodeLabel label = labels[index];
               if(debug) {
                  return;
               }

               if(ignored == null || !ignored.contains(label)) {
                  Bounds labelBounds = crossingBox(label, box);
                  // with outsideOnly set, labels lying completely inside their node are skipped
                  if(!outsideOnly || !(box.getX() <= labelBounds.getX()) || !(box.getX() + box.getWidth() >= labelBounds.getX() + labelBounds.getWidth()) || !(box.getY() <= labelBounds.getY()) || !(box.getY() + box.getHeight() >= labelBounds.getY() + labelBounds.getHeight())) {
                     // Padding is applied only after the inside test, so a label touching the node
                     // border from inside is still skipped.
                     Bounds expanded = expand(labelBounds);
                     double cost = 1.0D;
                     if(costFactors != null) {
                        cost = costFactors.costOf(label);
                     }

                     router.addEntry(expanded, new NodeLabelCrossingStage.EdgeRecord(label, cost));
                  }
               }

               ++index;
            } while(!debug);
         }

      }
   }

   /**
    * Unlike an edge label, a node label is placed from the node box and the label index alone, in
    * the owner's orientation.
    */
   private static Bounds crossingBox(NodeLabel label, Point2 box) {
      Orientation orientation = label.getOwner().getOrientation();
      return label.getLayout().layout(orientation, box, label.getIndex()).getBounds();
   }

   private static Bounds expand(Bounds bounds) {
      // Grows by 3 on each side, so the width and height each increase by 6.
      return new Bounds(bounds.getX() - PADDING, bounds.getY() - PADDING, bounds.getWidth() + 6.0D, bounds.getHeight() + 6.0D);
   }

   public void notifyCellCompleted(RoutableNode cell) {
      boolean debug = RouterConfig.DEBUG;
      if(this.enabled) {
         Iterator iterator = this.getRouter().getLinks(cell).iterator();
         List labels = new ArrayList();
         List costs = new ArrayList();

         while(iterator.hasNext()) {
            Link link = (Link)iterator.next();
            boolean isRecord = link.getItem() instanceof NodeLabelCrossingStage.EdgeRecord;
            if(debug) {
               break;
            }

            if(isRecord) {
               NodeLabelCrossingStage.EdgeRecord record = (NodeLabelCrossingStage.EdgeRecord)link.getItem();
               labels.add(record.label);
               costs.add(new Double(record.cost));
            }
         }

         // The lists are parallel, with cost i for label i, and are attached under the node label
         // keys only when at least one record was found.
         if(labels.size() > 0) {
            cell.addData(Keys.NODE_LABELS, labels);
            cell.addData(Keys.NODE_COSTS, costs);
         }
      }

   }

   /**
    * A node label entry and its crossing cost.
    */
   static class EdgeRecord {
      private final NodeLabel label;
      private final double cost;

      private EdgeRecord(NodeLabel label, double cost) {
         this.label = label;
         this.cost = cost;
      }

      /**
       * Gives read access to the label within the package; the cost has no accessor.
       */
      NodeLabel getLabel() {
         return this.label;
      }
   }
}
