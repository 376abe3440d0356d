package app.layout;

import app.geom.Point2;
import app.geometry.Environment;
import app.geometry.OrientationUtil;
import app.geometry.PortGroupKeys;
import app.graph.ChainNode;
import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.EdgeLabelData;
import app.graph.GroupMap;
import app.graph.LinkedChain;
import app.graph.Node;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeMap2;
import app.graph.Settings;
import app.util.Predicate;
import b.f.grouping.HierarchyKeys;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays out a graph in layers from top to bottom (or, with orientation 1, from left to right):
 * cycles are broken by reversing edges, every node gets the layer after its lowest predecessor,
 * long edges run through one dummy per layer, the nodes of each layer are ordered to reduce
 * crossings and placed side by side, and edges bend in the gaps between layers.
 * <p>
 * Input, all optional: per-edge double under {@code layout.routing.RoutingKeys.ROUTING_KEY}
 * (0.0 lets a degree-one node join its neighbour's layer), port-group and edge-group ids under
 * {@link PortGroupKeys}, port constraints under {@code app.geometry.NodeInfo.SOURCE_KEY/TARGET_KEY},
 * swimlanes under {@link Rank#KEY}, node labels under {@link PortRouter#LABELS_KEY}.
 */
public class LayeredLayouter {
  /** Distance between the lowest box of a layer and the highest of the next one. */
  private static final double LAYER_DISTANCE = 40;

  private byte orientation;

  /** 0 lays out from top to bottom, 1 from left to right. */
  public void setOrientation(byte orientation) {
    this.orientation = orientation;
  }

  /** Runs the layered layout on env. */
  public void doLayout(Environment env) {
    Data data = new Data();
    ObstacleChecker items = new ObstacleChecker(env, data);
    Edge[] input = env.getEdgeArray();
    createData(env, data, input);
    // swimlane support is active when the graph has lanes
    final LayerUpdater updater = new LayerUpdater(env.getDataProvider(Rank.KEY) != null);
    final PortState state = new PortState(data);
    env.addDataProvider(Config.MODEL_KEY, constant(updater));
    env.addDataProvider(Config.PORT_STATE_KEY, constant(state));
    OrientationUtil turn = orientation == 1 ? new OrientationUtil((byte) 1) : null;
    OrientationStore store = new OrientationStore();
    if (turn != null) {
      for (NodeCursor nc = env.nodes(); nc.ok(); nc.next()) {
        env.setSize(nc.node(), env.getBox(nc.node()).getHeight(), env.getWidth(nc.node()));
      }
      env.addDataProvider(PortRouter.ORIENTATION_KEY, constant(turn));
      store.storeOrientation(env, orientation, 2);
    }

    PortGroupAssigner portGroups = new PortGroupAssigner(env);
    portGroups.installFallbackGroups();

    // layering
    EdgeReverser reverser = new EdgeReverser();
    SameLayerLayerer sameLayer = new SameLayerLayerer(reverser, updater, data, env);
    sameLayer.collectBlocks(env, null);
    reverseCycles(env, data, reverser);
    LayeredGraph layers = assignLayers(env, data);
    sameLayer.assignLayers(env, layers);

    // edge groups and long edges
    OrderAssigner lanes = new OrderAssigner();
    lanes.buildTable(env, layers, data);
    EdgeRouter edgeGroups = new EdgeRouter();
    edgeGroups.setLaneTable(lanes);
    edgeGroups.route(env, layers, data, items, null, null, null);
    SequenceRouter longEdges = new SequenceRouter();
    longEdges.splitLongEdges(env, layers, data, items);

    // order in the layers
    new NodeMerger(new Sequencer()).apply(env, layers, data, items);
    lanes.assignOrder(env, layers, data);
    sameLayer.applyLayerOrder(env, layers, new SameLayerEdges(data));

    // ports
    portGroups.collectGroups(data);
    portGroups.applyEdgeGroups(data, items);
    new PortOrderer().layout(env, layers, data, items);

    // coordinates and paths
    placeNodes(env, layers, data);
    routeEdges(env, layers, data);
    PortRouter labels = env.getDataProvider(PortRouter.LABELS_KEY) == null ? null
        : new PortRouter(5, 5, env.getDataProvider(PortRouter.LABELS_KEY));
    if (labels != null) {
      labels.placeLabels(env, layers, data);
    }
    longEdges.straightenBends(env, data);
    edgeGroups.finishRoutes(env, layers, data);
    edgeGroups.smoothEdges(env, data, new NodeOffsets(1));
    edgeGroups.reset(env);

    // restore
    sameLayer.reverseEdges(env);
    for (int i = 0; i < input.length; i++) {
      if (data.getEdgeData(input[i]).isReversed()) {
        reverser.reverse(env, data, input[i]);
      }
    }
    portGroups.restoreGroups();
    if (turn != null) {
      turn(env);
      store.restoreOrientation(env);
      env.removeDataProvider(PortRouter.ORIENTATION_KEY);
    }
    env.removeDataProvider(Config.MODEL_KEY);
    env.removeDataProvider(Config.PORT_STATE_KEY);
  }

  private static NodeMap2 constant(final Object value) {
    return new Predicate() {
      public Object get(Object key) {
        return value;
      }
    };
  }

  private static void createData(Environment env, Data data, Edge[] input) {
    NodeMap2 ranks = env.getDataProvider(Rank.KEY);
    for (NodeCursor nc = env.nodes(); nc.ok(); nc.next()) {
      NodeInfo info = new NodeInfo((byte) 0);
      if (ranks != null) {
        info.setRank((Rank) ranks.get(nc.node()));
      }
      data.setNodeData(nc.node(), info);
    }
    NodeMap2 sourceEdgeGroups = env.getDataProvider(PortGroupKeys.SOURCE_EDGE_GROUP_KEY);
    NodeMap2 targetEdgeGroups = env.getDataProvider(PortGroupKeys.TARGET_EDGE_GROUP_KEY);
    NodeMap2 sourcePorts = env.getDataProvider(app.geometry.NodeInfo.SOURCE_KEY);
    NodeMap2 targetPorts = env.getDataProvider(app.geometry.NodeInfo.TARGET_KEY);
    for (int i = 0; i < input.length; i++) {
      Edge e = input[i];
      boolean grouped = sourceEdgeGroups != null && sourceEdgeGroups.get(e) != null
          || targetEdgeGroups != null && targetEdgeGroups.get(e) != null;
      EdgeInfo info = new EdgeInfo(env, e, null, false, true, true,
          grouped ? EdgeInfo.Descriptor.GROUPED : EdgeInfo.Descriptor.PLAIN);
      if (sourcePorts != null) {
        info.setPort(true, (app.geometry.NodeInfo) sourcePorts.get(e));
      }
      if (targetPorts != null) {
        info.setPort(false, (app.geometry.NodeInfo) targetPorts.get(e));
      }
      data.setEdgeData(e, info);
    }
  }

  /** Reverses the edges that close a cycle in a depth-first search. */
  private static void reverseCycles(Environment env, Data data, EdgeReverser reverser) {
    Map state = new HashMap();
    List backEdges = new ArrayList();
    for (NodeCursor nc = env.nodes(); nc.ok(); nc.next()) {
      if (state.get(nc.node()) != null) {
        continue;
      }
      List stack = new ArrayList();
      stack.add(new Object[]{nc.node(), nc.node().outEdges()});
      state.put(nc.node(), Boolean.TRUE);
      while (!stack.isEmpty()) {
        Object[] top = (Object[]) stack.get(stack.size() - 1);
        EdgeIterator it = (EdgeIterator) top[1];
        if (!it.ok()) {
          state.put(top[0], Boolean.FALSE);
          stack.remove(stack.size() - 1);
          continue;
        }
        Edge e = it.edge();
        it.next();
        Node t = e.target();
        if (state.get(t) == Boolean.TRUE && !e.isSelfLoop()) {
          backEdges.add(e);
        } else if (state.get(t) == null) {
          state.put(t, Boolean.TRUE);
          stack.add(new Object[]{t, t.outEdges()});
        }
      }
    }
    for (int i = 0; i < backEdges.size(); i++) {
      reverser.reverse(env, data, (Edge) backEdges.get(i));
    }
  }

  /** Puts every node one layer below its lowest predecessor (longest path from the sources). */
  private static LayeredGraph assignLayers(Environment env, Data data) {
    Map rank = new HashMap();
    List order = new ArrayList();
    Map inCount = new HashMap();
    for (NodeCursor nc = env.nodes(); nc.ok(); nc.next()) {
      int in = 0;
      for (EdgeIterator it = nc.node().inEdges(); it.ok(); it.next()) {
        in += it.edge().isSelfLoop() ? 0 : 1;
      }
      inCount.put(nc.node(), new int[]{in});
      if (in == 0) {
        order.add(nc.node());
        rank.put(nc.node(), new int[]{0});
      }
    }
    int max = -1;
    for (int i = 0; i < order.size(); i++) {
      Node v = (Node) order.get(i);
      int r = ((int[]) rank.get(v))[0];
      max = Math.max(max, r);
      for (EdgeIterator it = v.outEdges(); it.ok(); it.next()) {
        Node t = it.edge().target();
        if (t == v) {
          continue;
        }
        int[] tr = (int[]) rank.get(t);
        if (tr == null) {
          rank.put(t, new int[]{r + 1});
        } else {
          tr[0] = Math.max(tr[0], r + 1);
        }
        if (--((int[]) inCount.get(t))[0] == 0) {
          order.add(t);
        }
      }
    }
    LayeredGraph layers = new LayeredGraph(data);
    for (int i = 0; i <= max; i++) {
      layers.createLayer((byte) 0, i);
    }
    for (int i = 0; i < order.size(); i++) {
      Node v = (Node) order.get(i);
      layers.getLayer(((int[]) rank.get(v))[0]).add(v);
    }
    return layers;
  }

  /**
   * Places the layers one below the other and the nodes of each layer from left to right; with
   * swimlanes, every lane is a column as wide as its widest layer.
   */
  private static void placeNodes(Environment env, LayeredGraph layers, Data data) {
    double spacing = LayoutSettings.of(env).getSpacing();
    SeparationCalculator separation = new SeparationCalculator();
    separation.initState(env, layers, data);
    ChainSpacer chains = new ChainSpacer();
    chains.solve(env, layers, data);
    Map laneStart = laneColumns(env, layers, data, spacing, separation, chains);
    double y = 0;
    for (int i = 0; i < layers.size(); i++) {
      Layer layer = layers.getLayer(i);
      double height = 0;
      for (ChainNode c = layer.getNodes().firstCell(); c != null; c = c.next()) {
        height = Math.max(height, env.getBox(c.getValue()).getHeight());
      }
      double center = y + height / 2;
      double x = 0;
      Node previous = null;
      for (ChainNode c = layer.getNodes().firstCell(); c != null; c = c.next()) {
        Node v = (Node) c.getValue();
        double left = x;
        if (previous != null) {
          left += gap(env, layer, data, spacing, separation, chains, previous, v);
        }
        Rank lane = data.getNodeData(v).getRank();
        if (lane != null && laneStart.get(lane) != null) {
          left = Math.max(left, ((Double) laneStart.get(lane)).doubleValue());
        }
        env.setCenter(v, left + env.getWidth(v) / 2, center);
        x = left + env.getWidth(v);
        previous = v;
      }
      // without lanes, centre the layer on x = 0
      for (ChainNode c = layer.getNodes().firstCell(); c != null && laneStart.isEmpty(); c = c.next()) {
        Node v = (Node) c.getValue();
        env.setCenter(v, env.getCenterX(v) - x / 2, center);
      }
      data.layerTop.add(new double[]{y, y + height});
      y += height + LAYER_DISTANCE;
    }
    chains.reset(env, layers, data);
    separation.release(env, layers, data);
  }

  /** Free space between two neighbours of a layer: the spacing with their separation, or more if chains need it. */
  private static double gap(Environment env, Layer layer, Data data, double spacing, SeparationCalculator separation,
                            ChainSpacer chains, Node previous, Node v) {
    double gap = spacing + separation.computeSeparation(env, layer, data, previous, v);
    double chain = chains.getSpacing(env, layer, data, previous, v);
    return Math.max(gap, chain - env.getWidth(previous) / 2 - env.getWidth(v) / 2);
  }

  /** Left border of every lane, in lane order; lanes are spacing apart. */
  private static Map laneColumns(Environment env, LayeredGraph layers, Data data, double spacing,
                                 SeparationCalculator separation, ChainSpacer chains) {
    java.util.TreeMap widths = new java.util.TreeMap();
    for (int i = 0; i < layers.size(); i++) {
      Map used = new HashMap();
      Rank lane = null;
      Node previous = null;
      for (ChainNode c = layers.getLayer(i).getNodes().firstCell(); c != null; c = c.next()) {
        // a node without lane counts to the lane before it, as OrderAssigner sorts it there
        Rank own = data.getNodeData((Node2) c.getValue()).getRank();
        lane = own != null ? own : lane;
        if (lane != null) {
          double w = used.get(lane) == null ? 0 : ((Double) used.get(lane)).doubleValue()
              + gap(env, layers.getLayer(i), data, spacing, separation, chains, previous, (Node) c.getValue());
          used.put(lane, Double.valueOf(w + env.getWidth((Node2) c.getValue())));
          double max = widths.get(lane) == null ? 0 : ((Double) widths.get(lane)).doubleValue();
          widths.put(lane, Double.valueOf(Math.max(max, ((Double) used.get(lane)).doubleValue())));
        }
        previous = (Node) c.getValue();
      }
    }
    Map start = new HashMap();
    double x = 0;
    for (java.util.Iterator it = widths.keySet().iterator(); it.hasNext(); ) {
      Rank lane = (Rank) it.next();
      start.put(lane, Double.valueOf(x));
      x += ((Double) widths.get(lane)).doubleValue() + spacing;
    }
    return start;
  }

  /**
   * Gives every edge between two layers the path from its source port down to the gap below the
   * source layer, across the gap on its track and down to its target port; same-layer edges run
   * straight and self-loops lose their bends.
   */
  private static void routeEdges(Environment env, LayeredGraph layers, Data data) {
    Map runs = new HashMap();
    for (EdgeIterator it = env.edges(); it.ok(); it.next()) {
      Edge e = it.edge();
      if (e.isSelfLoop()) {
        // a self-loop keeps its ports on its node and drops the bends of its old place
        env.getEdgeLayout(e).clearPoints();
        continue;
      }
      int from = data.getNodeData(e.source()).getLayerIndex();
      int to = data.getNodeData(e.target()).getLayerIndex();
      Point2 p = env.getSourcePoint(e);
      Point2 q = env.getTargetPoint(e);
      LinkedChain path = new LinkedChain();
      path.add(p);
      if (from != to && p.x != q.x) {
        if (runs.get(Integer.valueOf(from)) == null) {
          runs.put(Integer.valueOf(from), new ArrayList());
        }
        ((List) runs.get(Integer.valueOf(from))).add(e);
      }
      path.add(q);
      env.setPath(e, path);
    }
    for (java.util.Iterator it = runs.keySet().iterator(); it.hasNext(); ) {
      Integer from = (Integer) it.next();
      List edges = (List) runs.get(from);
      int[] track = tracks(env, edges);
      int count = 0;
      for (int i = 0; i < track.length; i++) {
        count = Math.max(count, track[i] + 1);
      }
      double top = ((double[]) data.layerTop.get(from.intValue()))[1];
      double bottom = ((double[]) data.layerTop.get(from.intValue() + 1))[0];
      for (int i = 0; i < edges.size(); i++) {
        Edge e = (Edge) edges.get(i);
        Point2 p = env.getSourcePoint(e);
        Point2 q = env.getTargetPoint(e);
        double y = top + (bottom - top) * (track[i] + 1) / (count + 1);
        LinkedChain path = new LinkedChain();
        path.add(p);
        path.add(new Point2(p.x, y));
        path.add(new Point2(q.x, y));
        path.add(q);
        env.setPath(e, path);
      }
    }
  }

  /**
   * The track of every run across one gap, 0 the top one: a run lies below each run taken before
   * it whose x-range overlaps its own, unless the two share a port. Runs to the right are taken by
   * falling target x and runs to the left by rising target x, so that a run whose target lies
   * under another run goes below that run instead of crossing it. The list is left in that order.
   */
  private static int[] tracks(final Environment env, List edges) {
    final Map key = new HashMap();
    for (int i = 0; i < edges.size(); i++) {
      Edge e = (Edge) edges.get(i);
      double t = env.getTargetPoint(e).x;
      key.put(e, Double.valueOf(t > env.getSourcePoint(e).x ? -t : t));
    }
    edges.sort(new Comparator() {
      public int compare(Object a, Object b) {
        return Double.compare(((Double) key.get(a)).doubleValue(), ((Double) key.get(b)).doubleValue());
      }
    });
    int[] track = new int[edges.size()];
    for (int i = 0; i < edges.size(); i++) {
      Edge e = (Edge) edges.get(i);
      for (int j = 0; j < i; j++) {
        Edge f = (Edge) edges.get(j);
        boolean overlap = Math.max(env.getSourcePoint(e).x, env.getTargetPoint(e).x)
            > Math.min(env.getSourcePoint(f).x, env.getTargetPoint(f).x)
            && Math.max(env.getSourcePoint(f).x, env.getTargetPoint(f).x)
            > Math.min(env.getSourcePoint(e).x, env.getTargetPoint(e).x);
        boolean sharedPort = env.getSourcePoint(e).equals(env.getSourcePoint(f))
            || env.getTargetPoint(e).equals(env.getTargetPoint(f));
        if (overlap && !sharedPort) {
          track[i] = Math.max(track[i], track[j] + 1);
        }
      }
    }
    return track;
  }

  /** Draws the layout from left to right: a layout point (x, y) goes to (y, x). */
  private static void turn(Environment env) {
    Map paths = new HashMap();
    for (EdgeIterator it = env.edges(); it.ok(); it.next()) {
      Point2[] points = env.getPath(it.edge()).toPoints();
      LinkedChain turned = new LinkedChain();
      for (int i = 0; i < points.length; i++) {
        turned.add(new Point2(points[i].y, points[i].x));
      }
      paths.put(it.edge(), turned);
    }
    for (NodeCursor nc = env.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      double w = env.getWidth(v);
      double h = env.getBox(v).getHeight();
      double x = env.getCenterX(v);
      double y = env.getCenterY(v);
      env.setSize(v, h, w);
      env.setCenter(v, y, x);
    }
    for (EdgeIterator it = env.edges(); it.ok(); it.next()) {
      env.setPath(it.edge(), (LinkedChain) paths.get(it.edge()));
    }
  }

  /** The layout data of all nodes and edges of one run. */
  static final class Data implements Link {
    private final GroupMap nodes = new GroupMap();
    private final GroupMap edges = new GroupMap();
    /** Upper and lower border of every layer, set when the nodes are placed. */
    final List layerTop = new ArrayList();

    public NodeInfo getNodeData(Node2 n) {
      return (NodeInfo) nodes.get(n);
    }

    public EdgeInfo getEdgeData(Edge e) {
      return (EdgeInfo) edges.get(e);
    }

    void setNodeData(Node2 n, NodeInfo info) {
      nodes.set(n, info);
    }

    void setEdgeData(Edge e, EdgeInfo info) {
      edges.set(e, info);
    }

    GroupMap edgeMap() {
      return edges;
    }
  }

  /** Records an edge that became a same-layer edge in the data of both its nodes. */
  private static final class SameLayerEdges implements LayerListener {
    private final Data data;

    SameLayerEdges(Data data) {
      this.data = data;
    }

    public void layerChanged(Environment env, Edge e) {
      data.getNodeData(e.source()).addSameLayerEdge(e);
      data.getNodeData(e.target()).addSameLayerEdge(e);
    }
  }

  /**
   * Orders the nodes of each layer by the mean position of their neighbours in the layer above,
   * then in the layer below, a few rounds.
   */
  private static final class Sequencer implements LayoutStage {
    public void apply(Environment env, LayeredGraph g, final Link link, ObstacleChecker items) {
      NodeMap2 constraints = env.getDataProvider(NodeKeys.settingsKey);
      Settings order = constraints == null ? null : (Settings) constraints.get(env);
      for (int round = 0; round < 4; round++) {
        for (int i = 1; i < g.size(); i++) {
          sort(env, g.getLayer(i), link, true, order);
        }
        for (int i = g.size() - 2; i >= 0; i--) {
          sort(env, g.getLayer(i), link, false, order);
        }
      }
    }

    private static void sort(Environment env, Layer layer, final Link link, final boolean above, Settings order) {
      final Map keys = new HashMap();
      for (ChainNode c = layer.getNodes().firstCell(); c != null; c = c.next()) {
        Node v = (Node) c.getValue();
        double sum = 0;
        int count = 0;
        for (EdgeIterator it = above ? v.inEdges() : v.outEdges(); it.ok(); it.next()) {
          sum += link.getNodeData(it.edge().opposite(v)).level();
          count++;
        }
        keys.put(v, Double.valueOf(count == 0 ? link.getNodeData(v).level() : sum / count));
      }
      List nodes = new ArrayList(layer.getNodes());
      nodes.sort(new Comparator() {
        public int compare(Object a, Object b) {
          return Double.compare(((Double) keys.get(a)).doubleValue(), ((Double) keys.get(b)).doubleValue());
        }
      });
      if (order != null) {
        keepOrder(env, nodes, order);
      }
      layer.setNodes(new EdgeLabelData(nodes));
    }

    /**
     * Sequence constraints: an edge a->b of the constraint graph puts a before b when both are
     * in the layer. Nodes are known to that graph by their id (HierarchyKeys.NODE_ID, else the
     * node itself) through its id-to-node map.
     */
    private static void keepOrder(Environment env, List nodes, Settings order) {
      Map idToNode = (Map) order.getDataProvider(SequenceConstraintKeys.id2NodeKey).get(null);
      NodeMap2 ids = env.getDataProvider(HierarchyKeys.NODE_ID);
      Map inLayer = new HashMap();
      for (int i = 0; i < nodes.size(); i++) {
        Object id = ids != null && ids.get(nodes.get(i)) != null ? ids.get(nodes.get(i)) : nodes.get(i);
        if (idToNode.get(id) != null) {
          inLayer.put(idToNode.get(id), nodes.get(i));
        }
      }
      boolean moved = true;
      while (moved) {
        moved = false;
        for (EdgeIterator it = order.edges(); it.ok(); it.next()) {
          Object a = inLayer.get(it.edge().source());
          Object b = inLayer.get(it.edge().target());
          if (a != null && b != null && nodes.indexOf(a) > nodes.indexOf(b)) {
            nodes.remove(a);
            nodes.add(nodes.indexOf(b), a);
            moved = true;
          }
        }
      }
    }
  }

  /**
   * Gives the edges at every node ports spread along its lower side (out-edges) and upper side
   * (in-edges) in the order of their other ends; edges of one port group share a port, and a
   * same-layer edge leaves at the side facing its other end.
   */
  private static final class PortOrderer extends AbstractNodeOrderer {
    public void layout(Environment env, LayeredGraph layers, Link link, ObstacleChecker items) {
      run(env, layers, link, items);
    }

    protected void processNode(Node v, Comparator topToBottomComparator, Comparator bottomToTopComparator,
                               Environment env, Link link, ObstacleChecker items) {
      List down = new ArrayList();
      List up = new ArrayList();
      for (EdgeIterator it = v.edges(); it.ok(); it.next()) {
        Edge e = it.edge();
        Node other = e.opposite(v);
        if (e.isSelfLoop() || link.getNodeData(other) != null
            && link.getNodeData(other).getLayerIndex() == link.getNodeData(v).getLayerIndex()) {
          continue;
        }
        if (link.getNodeData(other) == null) {
          sideways(v, e, other, env, link, items);
        } else if (link.getNodeData(other).getLayerIndex() > link.getNodeData(v).getLayerIndex()) {
          down.add(e);
        } else {
          up.add(e);
        }
      }
      down.sort(topToBottomComparator);
      up.sort(bottomToTopComparator);
      spread(v, down, true, env, link, items);
      spread(v, up, false, env, link, items);
    }

    private static void spread(Node v, List edges, boolean lower, Environment env, Link link, ObstacleChecker items) {
      List ports = new ArrayList();
      for (int i = 0; i < edges.size(); i++) {
        Object key = PortGroupAssigner.createGroupKey(v, (Edge) edges.get(i), link);
        if (key == null || !ports.contains(key)) {
          ports.add(key == null ? edges.get(i) : key);
        }
      }
      double w = env.getWidth(v);
      double h = env.getBox(v).getHeight();
      for (int i = 0; i < edges.size(); i++) {
        Edge e = (Edge) edges.get(i);
        Object key = PortGroupAssigner.createGroupKey(v, e, link);
        int k = ports.indexOf(key == null ? e : key);
        Point2 p = new Point2(env.getCenterX(v) - w / 2 + w * (k + 1) / (ports.size() + 1),
            env.getCenterY(v) + (lower ? h / 2 : -h / 2));
        boolean atSource = e.source() == v;
        if (atSource) {
          env.setSourcePoint(e, p);
        } else {
          env.setTargetPoint(e, p);
        }
        items.setPort(e, atSource, app.geometry.NodeInfo.create(lower ? (byte) 2 : (byte) 1, false));
      }
    }

    /** A same-layer edge (through its dummy) leaves at the side facing the other end. */
    private static void sideways(Node v, Edge e, Node dummy, Environment env, Link link, ObstacleChecker items) {
      Node real = v;
      for (EdgeIterator it = dummy.edges(); it.ok(); it.next()) {
        if (it.edge().opposite(dummy) != v) {
          real = it.edge().opposite(dummy);
        }
      }
      boolean east = link.getNodeData(real).level() > link.getNodeData(v).level();
      Point2 p = new Point2(env.getCenterX(v) + (east ? 1 : -1) * env.getWidth(v) / 2, env.getCenterY(v));
      boolean atSource = e.source() == v;
      if (atSource) {
        env.setSourcePoint(e, p);
      } else {
        env.setTargetPoint(e, p);
      }
      items.setPort(e, atSource, app.geometry.NodeInfo.create(east ? (byte) 4 : (byte) 8, false));
    }
  }
}
