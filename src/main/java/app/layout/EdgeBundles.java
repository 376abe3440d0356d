package app.layout;

import app.geometry.Environment;
import app.graph.Edge;
import app.graph.NodeMap2;

/**
 * Edge bundling setup of a graph: the per-edge provider under KEY marks bundled edges.
 */
class EdgeBundles {
  static final Object KEY = "EdgeBundles.KEY";

  private final NodeMap2 bundled;

  private EdgeBundles(NodeMap2 bundled) {
    this.bundled = bundled;
  }

  /** The bundling of env, or null when none is registered. */
  static EdgeBundles of(Environment env) {
    NodeMap2 bundled = env.getDataProvider(KEY);
    return bundled == null ? null : new EdgeBundles(bundled);
  }

  public boolean isEnabled() {
    return true;
  }

  public boolean isBundled(Edge e) {
    return bundled.getBool(e);
  }
}
