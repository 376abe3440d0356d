package app.layout;

import app.geometry.partition.PartitionRow;
import app.graph.ChainNode;
import app.graph.EdgeLabelData;
import app.graph.Node2;

/**
 * One layer of a layered graph: its live index, its type (0 normal, 2 source-group connectors,
 * 3 target-group connectors or proxies) and its nodes in order.
 */
class Layer {
  private final LayeredGraph graph;
  private final byte type;
  private EdgeLabelData nodes = new EdgeLabelData();
  int index;

  Layer(LayeredGraph graph, byte type) {
    this.graph = graph;
    this.type = type;
  }

  public int index() {
    return index;
  }

  public int getIndex() {
    return index();
  }

  public byte type() {
    return type;
  }

  public EdgeLabelData getNodes() {
    return nodes;
  }

  /** Appends the node and records this layer and the position in its data. */
  public void add(Node2 n) {
    NodeInfo info = graph.getLink().getNodeData(n);
    info.layerIndex = index;
    info.level = nodes.size();
    nodes.add(n);
  }

  /** Takes the list as the new order of the layer. */
  public void setNodes(EdgeLabelData list) {
    nodes = list;
    int level = 0;
    for (ChainNode c = list.firstCell(); c != null; c = c.next()) {
      NodeInfo info = graph.getLink().getNodeData((Node2) c.getValue());
      info.layerIndex = index;
      info.level = level++;
    }
  }

  /** Takes the layer out of its graph; its nodes stay in the layout graph. */
  public void remove() {
    graph.remove(this);
  }

  /** Swimlane grid row of the layer; layers of this layout lie in no row. */
  public PartitionRow getPartitionRow() {
    return null;
  }
}
