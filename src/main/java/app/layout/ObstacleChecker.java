package app.layout;

import app.geometry.Environment;
import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.GroupMap;
import app.graph.LinkedChain;
import app.graph.Node;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.util.Predicate;

/**
 * Creates the nodes and edges that the steps of a layered layout add (connectors, long-edge
 * dummies, proxies, edge segments), each with its layout data, and writes edge data.
 */
class ObstacleChecker {
  private final Environment env;
  private final LayeredLayouter.Data data;

  ObstacleChecker(Environment env, LayeredLayouter.Data data) {
    this.env = env;
    this.data = data;
  }

  private Node addNode(Layer layer, byte type) {
    Node n = env.createNode();
    env.setSize(n, 0, 0);
    data.setNodeData(n, new NodeInfo(type));
    layer.add(n);
    return n;
  }

  /** A group connector in the layer; its type is the layer's type. */
  public Node createNode(Layer layer, Object groupKey) {
    return addNode(layer, layer.type());
  }

  /**
   * A long-edge dummy for the original edge, in the given swimlane; where no lane was chosen, in
   * the lane of the edge's source, so that the edge stays inside its swimlane.
   */
  public Node createDummyNode(Layer layer, Edge original, Rank lane) {
    Node n = addNode(layer, (byte) 1);
    NodeInfo info = data.getNodeData(n);
    info.setOwnerEdge(original);
    info.setRank(lane != null ? lane : data.getNodeData(original.source()).getRank());
    return n;
  }

  public Node createProxy(Layer layer, Edge e) {
    return addNode(layer, layer.type());
  }

  /**
   * A new edge s->t standing for orig; an end whose flag is set carries orig's data at that
   * end (port constraint, group ids).
   */
  public Edge createEdge(Node2 s, Node2 t, Edge orig, boolean srcIsOrig, boolean tgtIsOrig) {
    return create(s, t, orig, srcIsOrig, tgtIsOrig, false);
  }

  /** As createEdge, for an edge running against orig: its source end is orig's target end. */
  public Edge createReversedEdge(Node2 s, Node2 t, Edge orig, boolean srcIsOrig, boolean tgtIsOrig) {
    return create(s, t, orig, srcIsOrig, tgtIsOrig, true);
  }

  private Edge create(Node2 s, Node2 t, Edge orig, boolean srcIsOrig, boolean tgtIsOrig, boolean against) {
    Edge e = env.createEdge(s, t);
    EdgeInfo o = data.getEdgeData(orig);
    boolean origSource = against ? o.hasTarget() : o.hasSource();
    boolean origTarget = against ? o.hasSource() : o.hasTarget();
    EdgeInfo info = new EdgeInfo(env, o.getOriginalEdge(), orig, o.isReversed() != against,
        srcIsOrig && origSource, tgtIsOrig && origTarget, o.getDescriptor());
    if (srcIsOrig) {
      info.setPort(true, against ? o.getTargetPort() : o.getSourcePort());
    }
    if (tgtIsOrig) {
      info.setPort(false, against ? o.getSourcePort() : o.getTargetPort());
    }
    info.setPosition(o.position());
    data.setEdgeData(e, info);
    return e;
  }

  /** A connector edge; it carries no end data of the representative, which may be null. */
  public Edge createLink(Node2 from, Node2 to, Edge representative) {
    Edge e = env.createEdge(from, to);
    EdgeInfo r = representative == null ? null : data.getEdgeData(representative);
    data.setEdgeData(e, new EdgeInfo(env, r == null ? null : r.getOriginalEdge(), representative,
        false, false, false, r == null ? EdgeInfo.Descriptor.PLAIN : r.getDescriptor()));
    return e;
  }

  public void setPosition(Edge e, double pos) {
    data.getEdgeData(e).setPosition(pos);
  }

  public void setPortConstraint(Edge e, boolean atSource, app.geometry.NodeInfo pc) {
    data.getEdgeData(e).setPort(atSource, pc);
  }

  public void setPort(Edge e, boolean atSource, app.geometry.NodeInfo pc) {
    setPortConstraint(e, atSource, pc);
  }

  /**
   * For every edge between root and the layers beyond newLayer (after root when after is set,
   * before it otherwise) that skip does not accept, puts a proxy into newLayer: the edge then
   * ends at the proxy and a new edge continues from the proxy. Returns one Entry per change.
   */
  public LinkedChain insertProxies(Layer root, boolean after, Layer newLayer, Predicate skip) {
    LinkedChain entries = new LinkedChain();
    for (NodeCursor nc = root.getNodes().nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      for (EdgeIterator it = after ? v.outEdges() : v.inEdges(); it.ok(); it.next()) {
        Edge e = it.edge();
        Node other = e.opposite(v);
        int otherLayer = data.getNodeData(other).getLayerIndex();
        boolean crosses = after ? otherLayer > newLayer.index() : otherLayer < newLayer.index();
        if (!crosses || skip.accept(e)) {
          continue;
        }
        Node source = e.source();
        Node target = e.target();
        Node proxy = createProxy(newLayer, e);
        Object value = data.edgeMap().get(e);
        if (after) {
          env.changeEdge(e, source, proxy);
          createEdge(proxy, target, e, false, true);
        } else {
          env.changeEdge(e, proxy, target);
          createEdge(source, proxy, e, true, false);
        }
        entries.add(new Entry(e, source, target, proxy, data.edgeMap(), value));
      }
    }
    return entries;
  }

  /** One edge changed by insertProxies, with what restores it. */
  static class Entry {
    private final Edge edge;
    private final Node source;
    private final Node target;
    private final Node proxy;
    private final GroupMap edgeMap;
    private final Object value;

    Entry(Edge edge, Node source, Node target, Node proxy, GroupMap edgeMap, Object value) {
      this.edge = edge;
      this.source = source;
      this.target = target;
      this.proxy = proxy;
      this.edgeMap = edgeMap;
      this.value = value;
    }

    public Edge getEdge() {
      return edge;
    }

    public Node getSource() {
      return source;
    }

    public Node getTarget() {
      return target;
    }

    public Node getProxy() {
      return proxy;
    }

    public GroupMap getEdgeMap() {
      return edgeMap;
    }

    public Object getValue() {
      return value;
    }
  }
}
