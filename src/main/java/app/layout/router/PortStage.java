/*
 * For each edge whose filter supplies port information with a visible blocking blockage, adds a 1
 * by 1 obstacle box centered on the anchor at the source or target node, as chosen by the port
 * info.
 */
package app.layout.router;

import app.graph.Edge;
import app.graph.EdgeIterator;
import app.geometry.Bounds;
import app.geometry.Point2D;
import app.layout.Blockage;

class PortStage extends AbstractRouterStage {
   private static final double PADDING = 1.0D;

   public void apply(RoutingContext context, Router router) {
      boolean debug = RouterConfig.DEBUG;
      super.apply(context, router);
      EdgeIterator edges = context.getEnvironment().edges();

      while(edges.valid()) {
         Edge edge = edges.current();
         PortInfo ports = context.getFilter().getPorts(edge);
         if(ports != null) {
            Blockage blockage = ports.blockage();
            if(blockage != null && blockage.isBlocking() && !ports.isHidden()) {
               Point2D point = portPoint(edge, blockage, ports.atSource());
               Bounds box = new Bounds(point.getX() - 0.5D, point.getY() - 0.5D, 1.0D, 1.0D);
               this.getRouter().addEntry(box, new PortStage.PortRecord());
            }
         }

         edges.advance();
         if(debug) {
            break;
         }
      }

   }

   private static Point2D portPoint(Edge edge, Blockage blockage, boolean atSource) {
      // Reuses EdgeLabelStage's anchor, the node center plus the blockage offset; unlike that
      // stage, it makes no check against the node box.
      return EdgeLabelStage.anchorPoint(blockage, atSource?edge.getSource():edge.getTarget());
   }

   private static class PortRecord {
   }
}
