package app.layout.router;

import app.geom.Point2;
import app.graph.Edge;
import app.graph.LinkedChain;
import app.graph.Node;
import app.graph.Node2;
import app.layout.Blockage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Best-first search of one edge's path over the cells of the router, from the cells of its source
 * node to a cell of its target node. Cells inside other nodes are closed; the extensions add the
 * distance cost, the estimate and the penalty for leaving the path of the edge's group, the cell
 * data the margin and label costs.
 */
class CellSearch {
   /** Cost of a bend, in distance units. */
   static final double BEND_COST = 2.0D;
   /** Cost of entering a cell within the margin of a node. */
   static final double MARGIN_COST = 100.0D;
   /** Cost of entering a cell over a label, per unit of its cost factor. */
   static final double LABEL_COST = 50.0D;
   /** Cost of entering a cell whose channels are full. */
   static final double CROWD_COST = 2.0D;
   private final RoutingContext context;
   private final Router router;
   private final NodeKeys[] extensions;
   private final NetworkView.Configs configs = new NetworkView.Configs();
   private final NetworkView.Configuration configuration;
   private final HashMap anchors = new HashMap();
   private HashSet holder;
   private boolean holdsStart;

   CellSearch(RoutingContext context, Router router, NodeKeys[] extensions, double groupPenalty) {
      this.context = context;
      this.router = router;
      this.extensions = extensions;
      this.configuration = new NetworkView.Configuration(1.0D, groupPenalty);
   }

   NetworkView.Configs getConfigs() {
      return this.configs;
   }

   /**
    * The fixed port anchors the path of edge starts and ends at, in search order; null entries
    * where the end is free on its border.
    */
   Point2[] anchorsOf(Edge edge) {
      return (Point2[])this.anchors.get(edge);
   }

   /**
    * Reserves the port candidate the path uses through border at one end of the edge and returns
    * its anchor if it is fixed.
    */
   private Point2 reserve(LayerListener ends, EdgeRoute border, boolean atSource) {
      List candidates = ends.getBlockages(atSource);
      Blockage used = candidates.isEmpty() ? null : ends.candidateFor(border, atSource, candidates);
      if(used == null) {
         return null;
      }
      NodePortsInfo ports = NodePortsInfo.forNode(atSource ? ends.getEdge().source() : ends.getEdge().target());
      if(ports != null) {
         ports.reserve(used);
      }
      return used.hasFixedLocation() ? ends.getLocation(used, atSource) : null;
   }

   /**
    * Searches the path of edge and records it under the edge in the configs (the entries in search
    * order). Returns false when no path exists; swapped[0] tells whether the search ran from the
    * target.
    */
   boolean route(Edge edge, boolean[] swapped) {
      Filter filter = new Filter(this.context.getEnvironment(), edge.source(), edge.target());
      this.context.setFilter(filter, edge);
      for(int i = 0; i < this.extensions.length; i++) {
         this.extensions[i].startSearch(this.context);
      }
      swapped[0] = filter.isSwapped(edge);
      Node from = swapped[0] ? edge.target() : edge.source();
      Node to = swapped[0] ? edge.source() : edge.target();
      List starts = this.router.getCellsOfNode(from);
      List ends = this.router.getCellsOfNode(to);
      // a node that holds the other end is left or entered through its border from inside: its
      // path ends in the cells around it, and the inside of the holder is the side to cross from
      this.holder = null;
      this.holdsStart = from != to && starts.containsAll(ends);
      if(this.holdsStart) {
         this.holder = new HashSet(starts);
         starts = this.around(starts);
      } else if(from != to && ends.containsAll(starts)) {
         this.holder = new HashSet(ends);
         ends = this.around(ends);
      }
      double unit = this.context.getConfig().getSpacing();
      NetworkView view = new NetworkView(this.context, edge, starts, ends, this.configs, this.configuration, unit);
      for(int i = 0; i < this.extensions.length; i++) {
         this.extensions[i].beginNode(view);
         this.extensions[i].processNodes(view);
         this.extensions[i].prepareSearch(view);
      }
      PathEntry goal = this.search(view, edge, swapped[0]);
      if(goal != null) {
         List path = new ArrayList();
         for(PathEntry e = goal; e.getParent() != null; e = e.getParent()) {
            path.add(e);
         }
         Collections.reverse(path);
         Config config = new Config(new Subtree(path));
         this.configs.put(edge, config);
         this.occupy(config, edge);
         LayerListener listener = view.getListeners().listenerFor(edge);
         this.anchors.put(edge, new Point2[] {this.reserve(listener, ((PathEntry)path.get(0)).getRoute(), !swapped[0]), this.reserve(listener, goal.getRoute(), swapped[0])});
      }
      for(int i = 0; i < this.extensions.length; i++) {
         this.extensions[i].completeSearch(view);
      }
      for(int i = 0; i < this.extensions.length; i++) {
         this.extensions[i].endSearch();
      }
      this.context.getConfig().setDone(edge);
      return goal != null;
   }

   // the cells next to the given ones
   private List around(List cells) {
      HashSet inside = new HashSet(cells);
      LinkedHashSet result = new LinkedHashSet();
      for(Iterator it = cells.iterator(); it.hasNext();) {
         for(Iterator next = this.router.getOutgoing((RoutableNode)it.next()).iterator(); next.hasNext();) {
            Object cell = next.next();
            if(!inside.contains(cell)) {
               result.add(cell);
            }
         }
      }
      return new ArrayList(result);
   }

   private PathEntry search(NetworkView view, Edge edge, boolean swapped) {
      java.util.PriorityQueue open = new java.util.PriorityQueue();
      HashSet closed = new HashSet();
      LayerListener ends = view.getListeners().listenerFor(edge);
      double sourceCost = view.getNodeData().getSourceCost();
      List candidates = new ArrayList();
      for(int i = 0; i < this.extensions.length; i++) {
         this.extensions[i].addCandidates(candidates);
      }
      for(Iterator it = candidates.iterator(); it.hasNext();) {
         PathEntry entry = (PathEntry)it.next();
         // a mate's path ends inside its own target, which is an obstacle here; it must leave
         // the node where the ports of this edge allow
         if(this.isClosed(entry.getNode(), view) || view.isEndNode(entry.getNode()) || !ends.canConnect(firstBorder(entry), !swapped)) {
            continue;
         }
         entry.setCost(sourceCost);
         open.add(new Step(sourceCost + this.estimate(entry), entry));
      }
      // an edge whose group mates are routed leaves its node on their path
      boolean grouped = !open.isEmpty();
      for(int i = 0; !grouped && i < view.getStartCount(); i++) {
         RoutableNode start = view.getStartCell(i);
         PathEntry root = new PathEntry(start);
         for(Iterator it = this.router.getOutgoing(start).iterator(); it.hasNext();) {
            RoutableNode next = (RoutableNode)it.next();
            EdgeRoute border = ClassUtil.border(start, next);
            if(view.isStartNode(next) || this.isClosed(next, view) || !ends.canConnect(border, !swapped) || this.holdsStart && !this.holder.contains(next)) {
               continue;
            }
            this.push(open, view, root, next, border, sourceCost);
         }
      }
      while(!open.isEmpty()) {
         PathEntry entry = ((Step)open.poll()).entry;
         RoutableNode cell = entry.getNode();
         Object state = stateOf(cell, entry.getRoute(), edge.isSelfLoop() ? firstBorder(entry) : null);
         if(!closed.add(state)) {
            continue;
         }
         view.settle(cell);
         if(view.isEndNode(cell)) {
            entry.setCost(entry.getCost() + view.getNodeData().getTargetCost());
            return entry;
         }
         for(Iterator it = this.router.getOutgoing(cell).iterator(); it.hasNext();) {
            RoutableNode next = (RoutableNode)it.next();
            EdgeRoute border = ClassUtil.border(cell, next);
            // a self-loop comes back into its node through a side across the one it left by
            if(view.isStartNode(next) && !(edge.isSelfLoop() && firstBorder(entry).isHorizontal() != border.isHorizontal()) || this.isClosed(next, view)) {
               continue;
            }
            // a state settled before is not opened again
            if(closed.contains(stateOf(next, border, edge.isSelfLoop() ? firstBorder(entry) : null))) {
               continue;
            }
            if(view.isEndNode(next) && (!ends.canConnect(border, swapped) || this.holder != null && !this.holdsStart && !this.holder.contains(cell))) {
               continue;
            }
            this.push(open, view, entry, next, border, entry.getCost());
         }
      }
      return null;
   }

   private static EdgeRoute firstBorder(PathEntry entry) {
      while(entry.getParent().getParent() != null) {
         entry = entry.getParent();
      }
      return entry.getRoute();
   }

   // a cell, the orientation of the border it was entered through and that of the first border
   private static Object stateOf(RoutableNode cell, EdgeRoute border, EdgeRoute first) {
      return Integer.valueOf(cell.getId() * 4 + (border != null && border.isHorizontal() ? 1 : 0) + (first != null && first.isHorizontal() ? 2 : 0));
   }

   private void push(java.util.PriorityQueue open, NetworkView view, PathEntry from, RoutableNode next, EdgeRoute border, double base) {
      PathEntry entry = new PathEntry(next);
      entry.setParent(from);
      entry.setRoute(border);
      double cost = base + this.stepCost(view, from, next, border, base);
      for(int i = 0; i < this.extensions.length; i++) {
         cost += this.extensions[i].penaltyFor(entry);
      }
      entry.setCost(cost);
      open.add(new Step(cost + this.estimate(entry), entry));
   }

   private double estimate(PathEntry entry) {
      double h = 0.0D;
      for(int i = 0; i < this.extensions.length; i++) {
         h += this.extensions[i].heuristicCost(entry);
      }
      return h;
   }

   /** A cell inside a node that is an obstacle to the edge is closed. */
   private boolean isClosed(RoutableNode cell, NetworkView view) {
      for(Iterator it = this.router.getNeighbors(cell).iterator(); it.hasNext();) {
         Node2 node = (Node2)it.next();
         if(!this.context.getFilter().accepts(node)) {
            return true;
         }
      }
      return false;
   }

   private double stepCost(NetworkView view, PathEntry from, RoutableNode to, EdgeRoute border, double base) {
      boolean bend = from.getRoute() != null && from.getRoute().isHorizontal() != border.isHorizontal();
      NodeEdges record = new NodeEdges(to, 0.0D, this.context.getConfig().getSpacing(), view.getCurrentEdge(), new LinkedChain(), border, bend ? 3 : 0);
      double[] cost = new double[1];
      for(int i = 0; i < this.extensions.length; i++) {
         this.extensions[i].addPenalty(from, to, new EdgeRoute[] {border}, new NodeEdges[] {record}, new double[] {base}, cost);
      }
      double result = cost[0] + (bend ? BEND_COST : 0.0D);
      if(view.isEndNode(to)) {
         return result;
      }
      List near = (List)to.getData(Keys.NODES);
      if(near != null) {
         for(Iterator it = near.iterator(); it.hasNext();) {
            if(!this.context.getFilter().accepts((Node2)it.next())) {
               result += MARGIN_COST;
               break;
            }
         }
      }
      result += LABEL_COST * (sum((List)to.getData(Keys.COSTS)) + sum((List)to.getData(Keys.NODE_COSTS)));
      // the path runs across the cell, perpendicular to the border it enters through
      EdgeRoute across = border.isHorizontal() ? new EdgeRoute(to.getMinY(), to.getMaxY(), (to.getMinX() + to.getMaxX()) / 2.0D, false) : new EdgeRoute(to.getMinX(), to.getMaxX(), (to.getMinY() + to.getMaxY()) / 2.0D, true);
      if(!to.getNodeBox().routeEdges(new EdgeRoute[] {across}, null)[0]) {
         result += CROWD_COST;
      }
      return result;
   }

   private static double sum(List costs) {
      double sum = 0.0D;
      if(costs != null) {
         for(Iterator it = costs.iterator(); it.hasNext();) {
            sum += ((Double)it.next()).doubleValue();
         }
      }
      return sum;
   }

   /**
    * Registers the segments of the routed edge in the channel records of the cells it crosses.
    */
   private void occupy(Config config, Edge edge) {
      Subtree path = config.getSubtree();
      RouterConfig settings = this.context.getConfig();
      for(int i = 0; i + 1 < path.size(); i++) {
         PathEntry entry = path.get(i);
         RoutableNode cell = entry.getNode();
         LinkedChain infos = new LinkedChain();
         boolean in = entry.getRoute().isHorizontal();
         boolean out = path.get(i + 1).getRoute().isHorizontal();
         infos.add(piece(cell, !in));
         if(in != out) {
            infos.add(piece(cell, !out));
         }
         NodeEdges record = new NodeEdges(cell, settings.getData(edge).getExtent(), settings.getSpacing(), edge, infos, entry.getRoute(), in != out ? 3 : 0);
         cell.getNodeBox().addNodeState(record);
         config.setEdges(entry, record);
      }
   }

   // the span of a segment crossing the cell
   private static EdgeInfo piece(RoutableNode cell, boolean horizontal) {
      Interval span = horizontal ? new Interval(cell.getMinX(), cell.getMaxX()) : new Interval(cell.getMinY(), cell.getMaxY());
      return new EdgeInfo(span, horizontal, null);
   }

   /** An open entry and its estimated total cost. */
   private static class Step implements Comparable {
      final double estimate;
      final PathEntry entry;

      Step(double estimate, PathEntry entry) {
         this.estimate = estimate;
         this.entry = entry;
      }

      public int compareTo(Object other) {
         return Double.compare(this.estimate, ((Step)other).estimate);
      }
   }
}
