package app.layout;

import app.graph.Edge;
import app.graph.Node2;

/**
 * Access to the layout data of every node and edge, dummies and proxies included.
 */
interface Link {
  NodeInfo getNodeData(Node2 n);

  default NodeInfo getNodeInfo(Node2 n) {
    return getNodeData(n);
  }

  EdgeInfo getEdgeData(Edge e);

  default EdgeInfo getEdgeInfo(Edge e) {
    return getEdgeData(e);
  }
}
