package app.layout;

import app.geometry.Environment;
import app.graph.GroupMap;
import app.graph.Edge;
import app.graph.Node2;
import app.graph.NodeMap2;

/**
 * Flags, data keys and small helpers shared by the steps of the layered layout.
 */
class Config {
  static final boolean STOP = false;
  static final boolean DEBUG = false;
  static final boolean flag = false;
  static final boolean REUSE = false;

  /** Graph-level provider: get(graph) gives the LayerUpdater. */
  static final Object MODEL_KEY = "Config.MODEL_KEY";
  /** Graph-level provider: get(graph) gives the PortState. */
  static final Object PORT_STATE_KEY = "Config.PORT_STATE_KEY";
  /** Per-node value compared by identity: nodes with different values stay in their layers. */
  static final Object LAYER_VALUE_KEY = "Config.LAYER_VALUE_KEY";
  /** Per-edge stroke width (double). */
  static final Object LINE_WIDTH_KEY = "Config.LINE_WIDTH_KEY";

  private Config() {
  }

  /** Stroke width of the input edge behind the data; 1 when none is given. */
  static double lineWidth(EdgeInfo e) {
    NodeMap2 widths = e.getOriginalEdge() == null ? null
        : ((Environment) e.getOriginalEdge().getGraph()).getDataProvider(LINE_WIDTH_KEY);
    return widths == null || widths.get(e.getOriginalEdge()) == null ? 1.0 : widths.getDouble(e.getOriginalEdge());
  }

  /** Share of a chain spacing that node n takes: half its extent along the layer. */
  static double getOffset(Node2 n, NodeInfo info, Link link) {
    return ((Environment) n.getGraph()).getWidth(n) / 2.0;
  }

  /** The number of parallel paths an edge stands for; also the per-node same-layer hint. */
  static class PathEntry {
    static final PathEntry SINGLE = new PathEntry(1);

    /** Per-node hint; 0 allows a same-layer move. */
    int type;
    private final int size;

    PathEntry(int size) {
      this.size = size;
    }

    int size() {
      return size;
    }
  }

  /** Path entries per edge. */
  static class PathStates {
    private final GroupMap entries = new GroupMap();

    Object get(Object edge) {
      return entries.get(edge);
    }

    void set(Edge e, PathEntry p) {
      entries.set(e, p);
    }
  }
}
