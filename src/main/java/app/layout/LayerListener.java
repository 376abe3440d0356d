package app.layout;

import app.geometry.Environment;
import app.graph.Edge;

/**
 * Told when an edge became a same-layer edge.
 */
interface LayerListener {
  void layerChanged(Environment env, Edge e);
}
