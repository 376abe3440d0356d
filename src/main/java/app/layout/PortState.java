package app.layout;

import app.graph.Node2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The layer ranges of nodes that span several layers; a range holds live layers, so the
 * indices it reports follow inserted and removed layers.
 */
class PortState {
  private final Link link;
  private final Map ranges = new HashMap();
  private boolean active;

  PortState(Link link) {
    this.link = link;
  }

  public boolean isActive() {
    return active;
  }

  public void activate() {
    active = true;
  }

  public void deactivate() {
    active = false;
  }

  public boolean hasRange(Node2 n) {
    return getRange(n) != null;
  }

  public NodePortRange getRange(Node2 n) {
    return n == null ? null : (NodePortRange) ranges.get(n);
  }

  /** Whether other lies in a layer within the range of rangeNode. */
  public boolean isInside(Node2 other, Node2 rangeNode) {
    NodePortRange r = getRange(rangeNode);
    int layer = link.getNodeData(other).getLayerIndex();
    return r != null && r.first.getIndex() <= layer && layer <= r.last.getIndex();
  }

  /** Called before layers change; the ranges need no preparation as they hold live layers. */
  public void prepare(LayeredGraph g) {
  }

  /** Called after layers changed: a range whose end layer left the graph is dropped. */
  public void commit(LayeredGraph g) {
    for (Iterator it = ranges.values().iterator(); it.hasNext(); ) {
      NodePortRange r = (NodePortRange) it.next();
      if (!contains(g, r.first) || !contains(g, r.last)) {
        it.remove();
      }
    }
  }

  private static boolean contains(LayeredGraph g, Layer layer) {
    return layer.getIndex() < g.size() && g.getLayer(layer.getIndex()) == layer;
  }
}
