package app.layout;

import app.geometry.Environment;
import app.geometry.Label;
import app.graph.Edge;
import app.graph.NodeMap2;
import app.graph.Settings;

/**
 * Settings of a layered layout attached to a graph: the default spacing between nodes of a layer
 * and an optional per-node spacing provider.
 */
class LayoutSettings {
  /** Graph-level provider: get(graph) gives the LayoutSettings of the graph. */
  static final Object KEY = "LayoutSettings.KEY";

  private final NodeMap2 nodeMap;
  private final double spacing;

  LayoutSettings(NodeMap2 nodeMap, double spacing) {
    this.nodeMap = nodeMap;
    this.spacing = spacing;
  }

  /** The settings registered with g, or defaults (spacing 10, no node map). */
  static LayoutSettings of(Settings g) {
    NodeMap2 provider = g.getDataProvider(KEY);
    LayoutSettings settings = provider == null ? null : (LayoutSettings) provider.get(g);
    return settings == null ? new LayoutSettings(null, 10) : settings;
  }

  /** The labels of e, or null when it has none. */
  public Label[] labelsFor(Environment env, Edge e, boolean all) {
    Label[] labels = env.labelsOf(e);
    return labels.length == 0 ? null : labels;
  }

  public NodeMap2 getNodeMap() {
    return nodeMap;
  }

  public double getSpacing() {
    return spacing;
  }
}
