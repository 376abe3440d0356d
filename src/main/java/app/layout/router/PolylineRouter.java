package app.layout.router;

import app.geom.Point2;
import app.geometry.Bounds;
import app.geometry.Environment;
import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.GroupMap;
import app.graph.LinkedChain;
import app.graph.NodeCursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Routes the edges of a layout graph orthogonally around its nodes: builds the obstacle partition,
 * searches each edge's path over its cells, spreads the segments that share a channel and writes
 * the bends back. Edge labels of edges that are not routed and node labels are avoided when set
 * so; edges with equal edge-group keys at a node leave it together.
 */
public class PolylineRouter {
   /** Optional edge data key: edges whose boolean is true are routed (all without it). */
   public static final Object ROUTED_EDGES = "PolylineRouter.ROUTED_EDGES";
   private final double minimumDistance = 10.0D;
   private final double edgeSpacing = 10.0D;
   private boolean edgeLabels;
   private boolean nodeLabels;

   /** Routes avoid the labels of the edges that are not routed. */
   public void setConsiderEdgeLabels(boolean consider) {
      this.edgeLabels = consider;
   }

   /** Routes avoid node labels. */
   public void setConsiderNodeLabels(boolean consider) {
      this.nodeLabels = consider;
   }

   public void route(Environment graph) {
      RouterConfig config = new RouterConfig(this.minimumDistance, this.edgeSpacing, this.edgeLabels, this.nodeLabels, false, null, graph.getMap(ROUTED_EDGES));
      Router router = new Router(new CellPartition(this.edgeSpacing, null));
      router.addListener(new PortStage());
      router.addListener(new EdgeLabelStage());
      router.addListener(new LabelCrossingStage());
      router.addListener(new NodeCrossingStage());
      router.addListener(new NodeLabelCrossingStage());
      for(NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
         router.addEntry(graph.nodeBounds(nodes.node()), nodes.node());
      }
      RoutingContext context = new RoutingContext(graph, config, new Filter(graph, null, null), router);
      router.route(context);
      graph.addDataProvider(RouterConfig.edgeStatesKey, new GroupMap());
      graph.addDataProvider(NodePortsInfo.nodePortsInfoKey, new GroupMap());
      CellSearch search = new CellSearch(context, router, new NodeKeys[] {new PenaltyHeuristic(), new ClonedGroupRouter()}, 1.0D);
      ArrayList edges = new ArrayList();
      HashMap swapped = new HashMap();
      for(EdgeIterator it = graph.edges(); it.ok(); it.next()) {
         Edge edge = it.edge();
         boolean[] reversed = new boolean[1];
         if(config.isRouted(edge, graph) && search.route(edge, reversed)) {
            edges.add(edge);
            swapped.put(edge, Boolean.valueOf(reversed[0]));
         }
      }
      // segments of all paths, then their positions channel by channel
      HashMap runs = new HashMap();
      ArrayList all = new ArrayList();
      for(Iterator it = edges.iterator(); it.hasNext();) {
         Edge edge = (Edge)it.next();
         List edgeRuns = runsOf(search.getConfigs().subtreeFor(edge), edge, search.anchorsOf(edge));
         this.keepInside(edgeRuns, router.getBounds());
         runs.put(edge, edgeRuns);
         all.addAll(edgeRuns);
      }
      this.place(all, context);
      for(Iterator it = edges.iterator(); it.hasNext();) {
         Edge edge = (Edge)it.next();
         LinkedChain points = pointsOf((List)runs.get(edge));
         if(((Boolean)swapped.get(edge)).booleanValue()) {
            Collections.reverse(points);
         }
         graph.setPath(edge, points);
      }
      graph.removeDataProvider(RouterConfig.edgeStatesKey);
      graph.removeDataProvider(NodePortsInfo.nodePortsInfoKey);
      router.clear();
   }

   /**
    * Splits a path into its straight segments: a run of borders of one orientation that share a
    * common interval is crossed by one segment perpendicular to them. The anchors of fixed ports
    * fix the position of the first and last segment.
    */
   private static List runsOf(Subtree path, Edge edge, Point2[] anchors) {
      ArrayList runs = new ArrayList();
      Segment run = null;
      for(int i = 0; i < path.size(); i++) {
         PathEntry entry = path.get(i);
         EdgeRoute border = entry.getRoute();
         Interval common = run != null && run.borders.get(0).isHorizontal() == border.isHorizontal() ? Interval.intersect(run.range, border.getInterval()) : null;
         if(common == null) {
            run = new Segment(edge, entry, border.getInterval(), !border.isHorizontal());
            runs.add(run);
            if(i > 0) {
               run.extend(entry.getParent().getNode());
            }
         } else {
            run.range = common;
         }
         run.borders.add(border);
         run.lo = Math.min(run.lo, border.getPosition());
         run.hi = Math.max(run.hi, border.getPosition());
         if(i + 1 < path.size()) {
            run.extend(entry.getNode());
         }
      }
      // a fixed port puts the first or last segment on its anchor
      pin((Segment)runs.get(0), anchors[0]);
      pin((Segment)runs.get(runs.size() - 1), anchors[1]);
      return runs;
   }

   /**
    * The band between the obstacles and the border of the routing area is a detour lane only: a
    * segment that may lie anywhere in it keeps to its inner side, two spacings wide.
    */
   private void keepInside(List runs, Bounds area) {
      for(Iterator it = runs.iterator(); it.hasNext();) {
         Segment run = (Segment)it.next();
         double low = run.horizontal ? area.getY() : area.getX();
         double high = low + (run.horizontal ? area.getHeight() : area.getWidth());
         double width = 2.0D * this.edgeSpacing;
         if(run.range.getMin() == low && run.range.getMax() - width > low) {
            run.range = new Interval(run.range.getMax() - width, run.range.getMax());
         } else if(run.range.getMax() == high && run.range.getMin() + width < high) {
            run.range = new Interval(run.range.getMin(), run.range.getMin() + width);
         }
      }
   }

   private static void pin(Segment segment, Point2 anchor) {
      if(anchor != null) {
         double at = segment.horizontal ? anchor.getY() : anchor.getX();
         segment.range = new Interval(at, at);
      }
   }

   /**
    * Groups the segments into channels (same orientation, overlapping position ranges, spans closer
    * than the spacing), merges collinear segments of grouped edges into blocks and has PositionSolver place
    * each channel.
    */
   private void place(List segments, RoutingContext context) {
      int n = segments.size();
      int[] channel = new int[n];
      for(int i = 0; i < n; i++) {
         channel[i] = i;
      }
      for(int i = 0; i < n; i++) {
         Segment a = (Segment)segments.get(i);
         for(int j = 0; j < i; j++) {
            Segment b = (Segment)segments.get(j);
            if(a.horizontal == b.horizontal && a.range.getMin() < b.range.getMax() && b.range.getMin() < a.range.getMax() && a.extent().distanceTo(b.extent()) < this.edgeSpacing) {
               channel[find(channel, i)] = find(channel, j);
            }
         }
      }
      // channels whose ranges only touch can put segments on their common line: they are then
      // placed again as one channel
      for(boolean again = true; again;) {
         HashMap networks = new HashMap();
         for(int i = 0; i < n; i++) {
            Integer key = Integer.valueOf(find(channel, i));
            List members = (List)networks.get(key);
            if(members == null) {
               members = new ArrayList();
               networks.put(key, members);
            }
            members.add(segments.get(i));
         }
         for(Iterator it = networks.values().iterator(); it.hasNext();) {
            this.solve((List)it.next(), context);
         }
         again = false;
         for(int i = 0; i < n; i++) {
            for(int j = 0; j < i; j++) {
               if(find(channel, i) != find(channel, j) && onEachOther((Segment)segments.get(i), (Segment)segments.get(j))) {
                  channel[find(channel, i)] = find(channel, j);
                  again = true;
               }
            }
         }
      }
   }

   // parallel segments on one line whose spans overlap
   private static boolean onEachOther(Segment a, Segment b) {
      return a.horizontal == b.horizontal && a.position == b.position && Math.min(a.hi, b.hi) > Math.max(a.lo, b.lo);
   }

   private static int find(int[] parent, int i) {
      while(parent[i] != i) {
         i = parent[i];
      }
      return i;
   }

   /**
    * Places the segments of one channel; a channel too narrow for the spacing of its segments is
    * placed again with half the spacing, so that they lie apart instead of on each other.
    */
   private void solve(List members, RoutingContext context) {
      for(double spacing = this.edgeSpacing; !this.solve(members, context, spacing) && spacing > 1.0D; spacing /= 2.0D) {
      }
   }

   // false when two segments whose spans overlap got one position
   private boolean solve(List members, RoutingContext context, double spacing) {
      Network network = new Network(false);
      HashMap nodeOf = new HashMap();
      HashMap blocks = new HashMap();
      for(Iterator it = members.iterator(); it.hasNext();) {
         Segment segment = (Segment)it.next();
         ArrayList same = (ArrayList)blocks.get(segment.first);
         if(same == null) {
            same = new ArrayList();
            blocks.put(segment.first, same);
         }
         same.add(segment);
      }
      for(Iterator it = blocks.values().iterator(); it.hasNext();) {
         ArrayList same = (ArrayList)it.next();
         Segment first = (Segment)same.get(0);
         Interval range = first.range;
         Interval extent = first.extent();
         for(int i = 1; i < same.size(); i++) {
            Segment other = (Segment)same.get(i);
            range = Interval.intersect(range, other.range);
            extent = new Interval(Math.min(extent.getMin(), other.lo), Math.max(extent.getMax(), other.hi));
         }
         NetworkNode node;
         if(same.size() > 1 && range != null) {
            Block block = new Block();
            for(int i = 0; i < same.size(); i++) {
               Segment member = (Segment)same.get(i);
               block.add(new NetworkNode(member.range, member.extent(), spacing, member.edge, null));
            }
            node = new NetworkNode(range, extent, spacing, null, block);
            for(int i = 0; i < same.size(); i++) {
               nodeOf.put(same.get(i), node);
            }
            network.getNodes().add(node);
         } else {
            for(int i = 0; i < same.size(); i++) {
               Segment member = (Segment)same.get(i);
               node = new NetworkNode(member.range, member.extent(), spacing, member.edge, null);
               nodeOf.put(member, node);
               network.getNodes().add(node);
            }
         }
      }
      Collections.sort(network.getNodes(), (a, b) -> {
         NetworkNode x = (NetworkNode)a;
         NetworkNode y = (NetworkNode)b;
         int c = Double.compare(x.getRange().getCenter(), y.getRange().getCenter());
         return c != 0 ? c : Double.compare(x.getExtent().getMin(), y.getExtent().getMin());
      });
      PositionSolver solver = new PositionSolver(network, context);
      solver.improve();
      solver.refine();
      for(Iterator it = members.iterator(); it.hasNext();) {
         Segment segment = (Segment)it.next();
         segment.position = network.getPosition((NetworkNode)nodeOf.get(segment));
         // a position on a binary fraction keeps its value when the ports are stored relative to
         // the node centres, so the end legs stay axis-parallel
         double rounded = Math.rint(segment.position * 256.0D) / 256.0D;
         if(segment.range.clamp(rounded) == rounded) {
            segment.position = rounded;
         }
      }
      for(int i = 0; i < members.size(); i++) {
         Segment a = (Segment)members.get(i);
         for(int j = 0; j < i; j++) {
            Segment b = (Segment)members.get(j);
            if(nodeOf.get(a) != nodeOf.get(b) && onEachOther(a, b)) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Source port, bends and target port of a path in search order: each bend joins two
    * consecutive segments, the ports lie on the first and last border.
    */
   private static LinkedChain pointsOf(List runs) {
      LinkedChain points = new LinkedChain();
      Segment first = (Segment)runs.get(0);
      Segment last = (Segment)runs.get(runs.size() - 1);
      points.add(first.at(first.borders.get(0).getPosition()));
      for(int i = 0; i + 1 < runs.size(); i++) {
         Segment next = (Segment)runs.get(i + 1);
         addPoint(points, ((Segment)runs.get(i)).at(next.position));
      }
      addPoint(points, last.at(last.borders.get(last.borders.size() - 1).getPosition()));
      return points;
   }

   // a bend on the point before it would be a segment of length 0
   private static void addPoint(LinkedChain points, Point2 p) {
      if(!p.equals(points.last())) {
         points.add(p);
      }
   }

   /**
    * A straight piece of a path: the borders it crosses, the positions it may take (range) and
    * the span it covers (lo to hi) along its orientation.
    */
   private static class Segment {
      final Edge edge;
      final PathEntry first;
      final boolean horizontal;
      final List<EdgeRoute> borders = new ArrayList<EdgeRoute>();
      Interval range;
      double lo = Double.MAX_VALUE;
      double hi = -Double.MAX_VALUE;
      double position;

      Segment(Edge edge, PathEntry first, Interval range, boolean horizontal) {
         this.edge = edge;
         this.first = first;
         this.range = range;
         this.horizontal = horizontal;
      }

      // the segment may bend anywhere inside the cell
      void extend(RoutableNode cell) {
         this.lo = Math.min(this.lo, this.horizontal ? cell.getMinX() : cell.getMinY());
         this.hi = Math.max(this.hi, this.horizontal ? cell.getMaxX() : cell.getMaxY());
      }

      Interval extent() {
         return new Interval(this.lo, this.hi);
      }

      // the point of this segment at the given coordinate along it
      Point2 at(double along) {
         return this.horizontal ? new Point2(along, this.position) : new Point2(this.position, along);
      }
   }
}
