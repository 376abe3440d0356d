package app.layout;

import app.geometry.Environment;
import app.graph.Edge;
import app.graph.NodeMap2;

/**
 * Proposes port constraints from the port assignment provider (values: port constraints, or
 * side codes as numbers).
 */
class PortAssigner {
  private final byte primarySide;
  private final NodeMap2 portAssignment;

  PortAssigner(byte primarySide, int useSourceRange, Link info, NodeMap2 portAssignment) {
    this.primarySide = primarySide;
    this.portAssignment = portAssignment;
  }

  public boolean hasConstraint(Edge e, boolean atSource) {
    return portAssignment != null && portAssignment.get(e) != null;
  }

  /** The proposed constraint; a number names the side, strong on the primary side. */
  public app.geometry.NodeInfo getConstraint(Edge e, Environment env, boolean atSource) {
    Object value = portAssignment.get(e);
    if (value instanceof app.geometry.NodeInfo) {
      return (app.geometry.NodeInfo) value;
    }
    byte side = ((Number) value).byteValue();
    return app.geometry.NodeInfo.create(side, side == primarySide);
  }
}
