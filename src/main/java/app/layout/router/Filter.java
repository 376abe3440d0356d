package app.layout.router;

import app.geometry.Environment;
import app.geometry.NodeInfo;
import app.geometry.PortGroupKeys;
import app.graph.Edge;
import app.graph.Node2;
import app.graph.NodeMap2;
import app.layout.Blockage;
import b.f.grouping.Grouping;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * What one search sees of the graph data: port constraints and candidates, group keys, which
 * nodes are obstacles, and the edges and descriptors the search extensions changed. A new filter
 * is made for every search.
 */
class Filter {
   private final Environment graph;
   private final HashSet exempt = new HashSet();
   private final HashSet swapped = new HashSet();
   private final HashMap nodeData = new HashMap();

   /**
    * The two nodes are the ends of the edge being routed: they and the group nodes holding them
    * are no obstacles to it.
    */
   Filter(Environment graph, Node2 exemptSource, Node2 exemptTarget) {
      this.graph = graph;
      Grouping grouping = Grouping.isGroupingGraph(graph) ? new Grouping(graph) : null;
      for(Node2 node = exemptSource; node != null; node = grouping != null ? grouping.getParent(node) : null) {
         this.exempt.add(node);
      }
      for(Node2 node = exemptTarget; node != null; node = grouping != null ? grouping.getParent(node) : null) {
         this.exempt.add(node);
      }
   }

   /**
    * The fixed (blocking) port candidate of the edge, at the source if it has one, else at the
    * target; null without one.
    */
   PortInfo getPorts(Edge edge) {
      Blockage source = fixedCandidate(this.candidatesAt(edge, true));
      if(source != null) {
         return new PortInfo(source, true, false);
      }
      Blockage target = fixedCandidate(this.candidatesAt(edge, false));
      return target != null ? new PortInfo(target, false, false) : null;
   }

   private static Blockage fixedCandidate(Collection candidates) {
      if(candidates != null) {
         for(Iterator it = candidates.iterator(); it.hasNext();) {
            Blockage blockage = (Blockage)it.next();
            if(blockage.isBlocking()) {
               return blockage;
            }
         }
      }
      return null;
   }

   boolean hasPorts() {
      return this.graph.getMap(NodeInfo.SOURCE_KEY) != null || this.graph.getMap(NodeInfo.TARGET_KEY) != null;
   }

   boolean hasCandidates() {
      return this.graph.getMap(Blockage.SOURCE_KEY) != null || this.graph.getMap(Blockage.TARGET_KEY) != null;
   }

   NodeInfo nodeInfo(Edge edge, boolean atSource) {
      NodeMap2 map = this.graph.getMap(atSource ? NodeInfo.SOURCE_KEY : NodeInfo.TARGET_KEY);
      return map != null ? (NodeInfo)map.get(edge) : null;
   }

   /** Port candidates (Blockage) of the edge at one end, or null. */
   Collection candidatesAt(Edge edge, boolean atSource) {
      NodeMap2 map = this.graph.getMap(atSource ? Blockage.SOURCE_KEY : Blockage.TARGET_KEY);
      return map != null ? (Collection)map.get(edge) : null;
   }

   /** False for a node that is an obstacle: every node but the ends of the routed edge and their groups. */
   boolean accepts(Node2 node) {
      return this.exempt.contains(node);
   }

   boolean isGroupingEnabled() {
      return this.graph.getMap(PortGroupKeys.SOURCE_EDGE_GROUP_KEY) != null || this.graph.getMap(PortGroupKeys.TARGET_EDGE_GROUP_KEY) != null;
   }

   Object groupKey(Edge edge, boolean atSource) {
      NodeMap2 map = this.graph.getMap(atSource ? PortGroupKeys.SOURCE_EDGE_GROUP_KEY : PortGroupKeys.TARGET_EDGE_GROUP_KEY);
      return map != null ? map.get(edge) : null;
   }

   /** The edge is searched from its target to its source. */
   void swap(Edge edge) {
      this.swapped.add(edge);
   }

   boolean isSwapped(Edge edge) {
      return this.swapped.contains(edge);
   }

   void setNodeData(Edge edge, NodeData data) {
      this.nodeData.put(edge, data);
   }

   NodeData getNodeData(Edge edge) {
      return (NodeData)this.nodeData.get(edge);
   }
}
