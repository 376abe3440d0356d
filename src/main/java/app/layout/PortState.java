package app.layout;

import app.graph.Node2;

/**
 * The layer ranges of nodes that span several layers. No node of this layout spans several
 * layers (nothing creates a NodePortRange), so there are no ranges to look up or to keep in step
 * when layers change.
 */
class PortState {
  private final Link link;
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
    return null;
  }

  /** Whether other lies in a layer within the range of rangeNode. */
  public boolean isInside(Node2 other, Node2 rangeNode) {
    NodePortRange r = getRange(rangeNode);
    int layer = link.getNodeData(other).getLayerIndex();
    return r != null && r.first.getIndex() <= layer && layer <= r.last.getIndex();
  }

  /** Called before layers change. */
  public void prepare(LayeredGraph g) {
  }

  /** Called after layers changed. */
  public void commit(LayeredGraph g) {
  }
}
