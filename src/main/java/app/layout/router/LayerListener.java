package app.layout.router;

import app.geom.Point2;
import app.geometry.Environment;
import app.geometry.NodeInfo;
import app.geometry.Point2D;
import app.graph.Edge;
import app.graph.Node2;
import app.layout.Blockage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The ends of one edge: their port candidates and through which node borders they may connect.
 */
class LayerListener {
   private final Environment graph;
   private final Filter filter;
   private final Edge edge;

   LayerListener(Environment graph, Filter filter, Edge edge) {
      this.graph = graph;
      this.filter = filter;
      this.edge = edge;
   }

   Edge getEdge() {
      return this.edge;
   }

   /**
    * Port candidates at one end: from its port constraint, else the edge's candidates, else the
    * free candidates of its node; empty when any point of the node will do.
    */
   List getBlockages(boolean atSource) {
      ArrayList result = new ArrayList();
      NodeInfo constraint = this.filter.nodeInfo(this.edge, atSource);
      if(constraint != null) {
         if(constraint.hasOffset()) {
            app.geom.Point2 p = atSource ? this.graph.sourcePointOf(this.edge) : this.graph.targetPointOf(this.edge);
            result.add(Blockage.at(p.getX(), p.getY(), constraint.offset()));
         } else {
            result.add(Blockage.of(constraint));
         }
         return result;
      }
      Collection candidates = this.filter.candidatesAt(this.edge, atSource);
      if(candidates != null) {
         result.addAll(candidates);
         return result;
      }
      NodePortsInfo ports = NodePortsInfo.forNode(atSource ? this.edge.source() : this.edge.target());
      if(ports != null) {
         result.addAll(ports.getFreePorts());
      }
      return result;
   }

   /** Absolute anchor of a candidate: node centre plus its offset. */
   Point2 getLocation(Blockage blockage, boolean atSource) {
      Point2D p = EdgeLabelStage.anchorPoint(blockage, atSource ? this.edge.source() : this.edge.target());
      return new Point2(p.getX(), p.getY());
   }

   /**
    * True when the end may connect through the border: without candidates always, otherwise when
    * a candidate allows the node side the border lies on and, if fixed, its anchor lies on it.
    */
   boolean canConnect(EdgeRoute border, boolean atSource) {
      List candidates = this.getBlockages(atSource);
      return candidates.isEmpty() || this.candidateFor(border, atSource, candidates) != null;
   }

   /**
    * The first of the candidates that allows the node side the border lies on and, if fixed, has
    * its anchor on the border; null if none does.
    */
   Blockage candidateFor(EdgeRoute border, boolean atSource, List candidates) {
      Node2 node = atSource ? this.edge.source() : this.edge.target();
      int side = this.sideOf(node, border);
      for(Iterator it = candidates.iterator(); it.hasNext();) {
         Blockage blockage = (Blockage)it.next();
         if((blockage.getSideMask() & side) == 0) {
            continue;
         }
         if(!blockage.hasFixedLocation()) {
            return blockage;
         }
         Point2 p = this.getLocation(blockage, atSource);
         double along = border.isHorizontal() ? p.getX() : p.getY();
         if(border.getInterval().clamp(along) == along) {
            return blockage;
         }
      }
      return null;
   }

   // 1 north, 2 south, 4 east, 8 west
   private int sideOf(Node2 node, EdgeRoute border) {
      if(border.isHorizontal()) {
         return border.getPosition() <= this.graph.getCenterY(node) ? 1 : 2;
      }
      return border.getPosition() >= this.graph.getCenterX(node) ? 4 : 8;
   }
}
