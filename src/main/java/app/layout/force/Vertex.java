/*
 * Vertex interface queried by forces and termination checks for node lookup, motion statistics,
 * position, origin, scene and listener registration.
 */
package app.layout.force;

import app.geometry.Environment;
import app.graph.Edge;
import app.graph.Node2;

/**
 * Vertex queried by the force stages. findInteraction turns a node into the Interaction used for
 * forces.
 */
public interface Vertex {

  Interaction findInteraction(Node2 node);

  EdgeInfo getEdgeInfo(Edge edge);

  int getEdgeCount();

  double getRadiusScale();

  double getDensity();

  double getPosX();

  double getPosY();

  double getPosZ();

  double getMeanHeat();

  /**
   * The termination checks compare this and getMaxMotion with their two thresholds.
   */
  double getMeanMotion();

  double getMaxMotion();

  LayoutPoint getOrigin();

  int getCount();

  Environment getScene();

  /**
   * These defaults are aliases, so implementers supply only the abstract methods.
   */
  default Interaction getInteraction(Node2 n) {
    return findInteraction(n);
  }

  default Interaction getNodeInfo(Node2 n) {
    return findInteraction(n);
  }

  default Environment getGraph() {
    return getScene();
  }

  void addLayoutListener(LayoutListener l);

}
