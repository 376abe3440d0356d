package app.layout;

import app.graph.EdgeLabelData;
import app.graph.Node2;

/**
 * The layers a node spans, from first to last, with the proxies that stand for it there.
 */
class NodePortRange {
  Layer first;
  Layer last;
  Node2 node;
  Object slot;
  private final EdgeLabelData nodes = new EdgeLabelData();

  public void addNode(Node2 n) {
    nodes.add(n);
  }
}
