package app.layout;

import app.geom.Insets;
import app.geom.Range;
import app.graph.ChainNode;
import app.graph.Edge;
import app.graph.LinkedChain;
import app.graph.Node;

/**
 * The layout data of one node of a layered layout: its type (0 normal, 1 long-edge dummy, 2 and
 * 3 group connectors or proxies), its layer and position in the layer, its swimlane and the list
 * of its same-layer edges.
 */
class NodeInfo {
  private final byte type;
  int layerIndex;
  int level;
  private Rank rank;
  private Edge ownerEdge;
  private Object box;
  private Object slot;
  private final LinkedChain sameLayerEdges = new LinkedChain();
  private final Insets insets = new Insets(0, 0, 0, 0);

  NodeInfo(byte type) {
    this.type = type;
  }

  public byte getType() {
    return type;
  }

  public int getLayerIndex() {
    return layerIndex;
  }

  public int layer() {
    return getLayerIndex();
  }

  /** Position of the node inside its layer. */
  public int level() {
    return level;
  }

  public Rank getRank() {
    return rank;
  }

  public Rank getLane() {
    return getRank();
  }

  public void setRank(Rank r) {
    rank = r;
  }

  /** The input edge a long-edge dummy stands for. */
  public Edge getOwnerEdge() {
    return ownerEdge;
  }

  void setOwnerEdge(Edge e) {
    ownerEdge = e;
  }

  /** Edge whose labels this node carries; nodes of this layout carry none. */
  public Edge getRelatedEdge() {
    return null;
  }

  /** Enclosing group node; this layout has no groups. */
  public Node getGroupNode() {
    return null;
  }

  public int getEdgeCount() {
    return sameLayerEdges.size();
  }

  public ChainNode getFirstEdgeCell() {
    return sameLayerEdges.firstCell();
  }

  void addSameLayerEdge(Edge e) {
    sameLayerEdges.add(e);
  }

  /** Border line of a side (1 right, 3 left); nodes of this layout have none. */
  public Range getBorderLine(int side) {
    return null;
  }

  public Range getSpacingRange() {
    return null;
  }

  public SpacingInfo getSpacingInfo() {
    return null;
  }

  public Insets getInsets() {
    return insets;
  }

  public Insets getMargins() {
    return insets;
  }

  public Object box() {
    return box;
  }

  public void setBox(Object box) {
    this.box = box;
  }

  public void setSlot(Object slot) {
    this.slot = slot;
  }
}
