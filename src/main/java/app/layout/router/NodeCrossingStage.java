/*
 * Adds the nodes that the filter does not accept as obstacle boxes, grown by the base margin and
 * by each node's own margins. On cell completion, it lists the obstacle nodes linked to that cell
 * that are not among its neighbors. Each box is keyed by a NodeRecord wrapping its node.
 */
package app.layout.router;

import app.graph.Node;
import app.graph.NodeCursor;
import app.geometry.Bounds;
import app.geometry.Environment;
import app.layout.NodeMargins;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class NodeCrossingStage extends AbstractRouterStage {
   public void apply(RoutingContext context, Router router) {
      boolean debug = RouterConfig.DEBUG;
      super.apply(context, router);
      Environment graph = context.getEnvironment();
      double margin = context.getConfig().getBaseMargin();
      // With no base margin and no node margins in the graph, no obstacle is added at all.
      if(margin > 0.0D || NodeMargins.hasMargins(graph)) {
         NodeCursor nodes = graph.nodes();

         while(nodes.valid()) {
            Node node = nodes.current();
            if(!context.getFilter().accepts(node)) {
               Bounds nodeBounds = graph.nodeBounds(node);
               NodeMargins nodeMargins = NodeMargins.of(graph, node);
               if(margin > 0.0D || !NodeMargins.NONE.equals(nodeMargins)) {
                  // The base margin applies on all sides and node margins per side: node (0, 0,
                  // 40, 20) with margin 5, left 2, top 1, right 3 and bottom 4 gives (-7, -6, 55,
                  // 35).
                  Bounds box = new Bounds(nodeBounds.getX() - margin - nodeMargins.left, nodeBounds.getY() - margin - nodeMargins.top, nodeBounds.getWidth() + margin * 2.0D + nodeMargins.left + nodeMargins.right, nodeBounds.getHeight() + margin * 2.0D + nodeMargins.top + nodeMargins.bottom);
                  this.getRouter().addEntry(box, new NodeCrossingStage.NodeRecord(node));
               }
            }

            nodes.advance();
            if(debug) {
               break;
            }
         }
      }

   }

   public void notifyCellCompleted(RoutableNode cell) {
      boolean debug = RouterConfig.DEBUG;
      List links = this.getRouter().getLinks(cell);
      List neighbors = this.getRouter().getNeighbors(cell);
      ArrayList nodes = new ArrayList();
      Iterator iterator = links.iterator();

      while(iterator.hasNext()) {
         Link link = (Link)iterator.next();
         Object item = link.getItem();
         if(debug) {
            return;
         }

         if(!(item instanceof NodeCrossingStage.NodeRecord)) {
            continue;
         }

         Node node = ((NodeCrossingStage.NodeRecord)link.getItem()).node;
         if(neighbors.contains(node)) {
            continue;
         }

         nodes.add(node);
         if(debug) {
            break;
         }
      }

      // The list is attached even when it is empty, unlike in the label stages.
      cell.addData(Keys.NODES, nodes);
   }

   private static class NodeRecord {
      private final Node node;

      private NodeRecord(Node node) {
         this.node = node;
      }
   }
}
