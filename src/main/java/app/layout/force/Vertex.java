package app.layout.force;

import app.geometry.Environment;
import app.graph.Edge;
import app.graph.Node2;

/**
 * Vertex queried by the force stages. intersect turns an edge into the Interaction used for
 * forces.
 */
public interface Vertex {

  Interaction intersect(Node2 edge);

  EdgeInfo sample(Edge edge);

  int getSegmentCount();

  double getRadiusScale();

  double getDensity();

  double getPosX();

  double getPosY();

  double getPosZ();

  double getIntensity();

  double getProbability();

  double getMaxRange();

  LayoutPoint getOrigin();

  int getCount();

  Environment getScene();

  default Interaction getInteraction(Node2 n) {
    return intersect(n);
  }

  default Interaction getNodeInfo(Node2 n) {
    return intersect(n);
  }

  default Environment getGraph() {
    return getScene();
  }

  void addLayoutListener(LayoutListener l);

}
