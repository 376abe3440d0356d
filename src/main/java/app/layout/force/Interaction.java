package app.layout.force;

import app.graph.Node2;

/**
 * Per-node view used by the stages. getNode is excluded from its own cell's members.
 */
public interface Interaction {

  LayoutPoint getPoint();

  double getWeight();

  double getRelativeMotion();

  double getPosX();

  double getPosY();

  double getPosZ();

  double getScale();

  LayoutPoint getForce();

  double getRange();

  double getRadius();

  double getCenterX();

  double getCenterY();

  double getCenterZ();

  Node2 getNode();

  boolean isFixed();

  Interaction getNeighbor();

  double getDistance();

  double getMoveCount();

  boolean hasOutEdges();

  boolean hasInEdges();

  boolean isIsolated();

  boolean hasParent();

  default LayoutPoint getPosition() {
    return getPoint();
  }

  /**
   * The group node that contains this node, or null at the top level.
   */
  Interaction getParent();

  void setParent(Interaction parent);

  boolean isGroupNode();

  void setGroupNode(boolean groupNode);

  void setRadius(double radius);

  /**
   * The radius that the group's members prefer; set through setPreferredRadius.
   */
  double getBaseRadius();

  void setPreferredRadius(double radius);

  /**
   * The length of the move per unit of force; the cool-down lowers it.
   */
  double getHeat();

  void setHeat(double heat);

  /**
   * 0 lets the node move freely, 1 keeps it where it is.
   */
  double getInertia();

  void setInertia(double inertia);

  /**
   * A fixed node is neither moved nor repels others.
   */
  void setFixed(boolean fixed);

  /**
   * The last move of the node.
   */
  LayoutPoint getMotion();

  /**
   * Moves the node by the given vector and tells the layout listeners.
   */
  void applyDisplacement(MutableLayoutPoint d);

  void setX(double x);

  void setY(double y);

}
