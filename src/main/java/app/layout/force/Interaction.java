package app.layout.force;

import app.graph.Node2;

/**
 * Per-point view used by the stages. getRay is excluded from its own cell's edges.
 */
public interface Interaction {

  LayoutPoint getPoint();

  double getWeight();

  double getPdf();

  double getPosX();

  double getPosY();

  double getPosZ();

  double getScale();

  LayoutPoint getTarget();

  double getRange();

  double getRadius();

  double getCenterX();

  double getCenterY();

  double getCenterZ();

  Node2 getRay();

  boolean isOccluded();

  Interaction getNeighbor();

  double getDistance();

  double getTime();

  boolean isEmitter();

  boolean isSpecular();

  boolean isDiffuse();

  boolean isEnclosed();

}
