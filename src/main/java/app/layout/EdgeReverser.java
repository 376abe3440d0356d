package app.layout;

import app.geom.Point2;
import app.geometry.Environment;
import app.graph.Edge;
import app.graph.LinkedChain;

/**
 * Reverses edges for layering; reversing twice restores an edge with its path.
 */
class EdgeReverser {
  /** Turns e round in the graph, with its path, and toggles its reversed flag and end data. */
  public void reverse(Environment env, Link data, Edge e) {
    Point2[] path = env.getPath(e).toPoints();
    env.changeEdge(e, e.target(), e.source());
    LinkedChain points = new LinkedChain();
    for (int i = path.length - 1; i >= 0; i--) {
      points.add(path[i]);
    }
    env.setPath(e, points);
    data.getEdgeData(e).reverse();
  }
}
