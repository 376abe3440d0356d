package app.layout.force;

import app.geometry.Environment;
import app.graph.Edge;
import app.graph.Node2;
import app.graph.NodeCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of one organic run over a layout graph: one {@link NodeState} per node, built from
 * the node centres and sizes, and the motion of the last round, which the termination rules read.
 */
class GraphState implements Vertex {

  private final Environment env;

  private final LayoutConstants constants;

  private final Map<Node2, NodeState> nodes = new HashMap<>();

  private final List<NodeState> order = new ArrayList<>();

  private final List<LayoutListener> listeners = new ArrayList<>();

  private final EdgeInfo edgeInfo;

  /** mean and largest move of the last round, relative to the preferred edge length */
  private double meanMotion = 1;

  private double maxMotion = 1;

  GraphState(Environment env, LayoutConstants constants) {
    this.env = env;
    this.constants = constants;
    double heat = constants.getPreferredEdgeLength() * LayoutConstants.HEAT;
    for (NodeCursor nc = env.nodes(); nc.ok(); nc.next()) {
      Node2 n = nc.node();
      double w = env.getBox(n).getWidth();
      double h = env.getBox(n).getHeight();
      NodeState state = new NodeState(this, n, env.getCenterX(n), env.getCenterY(n), Math.sqrt(w * w + h * h) / 2, heat);
      nodes.put(n, state);
      order.add(state);
    }
    this.edgeInfo = new EdgeInfo() {
      public double getLength() {
        return getPreferredLength();
      }
    };
  }

  double getPreferredLength() {
    return constants.getPreferredEdgeLength();
  }

  /**
   * The node states in the order of the graph's nodes.
   */
  List<NodeState> getNodeStates() {
    return order;
  }

  void setMotion(double mean, double max) {
    this.meanMotion = mean;
    this.maxMotion = max;
  }

  void fireLayoutEvent(LayoutListener.LayoutEvent event) {
    for (LayoutListener l : listeners) {
      l.layoutChanged(event);
    }
  }

  public void addLayoutListener(LayoutListener l) {
    listeners.add(l);
  }

  /**
   * The state of the node, or null for a node that the run does not know.
   */
  public Interaction findInteraction(Node2 node) {
    return nodes.get(node);
  }

  /**
   * Every edge prefers the layouter's preferred edge length.
   */
  public EdgeInfo getEdgeInfo(Edge edge) {
    return edgeInfo;
  }

  public int getEdgeCount() {
    return env.edgeCount();
  }

  /**
   * The mean node radius relative to the preferred edge length.
   */
  public double getRadiusScale() {
    double sum = 0;
    for (NodeState s : order) {
      sum += s.getRadius();
    }
    return order.isEmpty() ? 0 : sum / order.size() / getPreferredLength();
  }

  /**
   * Nodes per unit of area of the box around the node centres; 0 if the box is flat.
   */
  public double getDensity() {
    double[] box = box();
    double area = (box[2] - box[0]) * (box[3] - box[1]);
    return area > 0 ? order.size() / area : 0;
  }

  public double getPosX() {
    double[] box = box();
    return (box[0] + box[2]) / 2;
  }

  public double getPosY() {
    double[] box = box();
    return (box[1] + box[3]) / 2;
  }

  public double getPosZ() {
    double[] box = box();
    return (box[4] + box[5]) / 2;
  }

  /**
   * The mean heat of the nodes.
   */
  public double getMeanHeat() {
    double sum = 0;
    for (NodeState s : order) {
      sum += s.getHeat();
    }
    return order.isEmpty() ? 0 : sum / order.size();
  }

  /**
   * The mean move of the last round relative to the preferred edge length; 1 before the first.
   */
  public double getMeanMotion() {
    return meanMotion;
  }

  /**
   * The largest move of the last round relative to the preferred edge length; 1 before the first.
   */
  public double getMaxMotion() {
    return maxMotion;
  }

  /**
   * The centre of the box around the node centres.
   */
  public LayoutPoint getOrigin() {
    MutableLayoutPoint p = new MutableLayoutPoint();
    p.set(getPosX(), getPosY(), getPosZ());
    return p;
  }

  public int getCount() {
    return order.size();
  }

  public Environment getScene() {
    return env;
  }

  /** min x, min y, max x, max y, min z, max z of the node centres (all 0 without nodes) */
  private double[] box() {
    if (order.isEmpty()) {
      return new double[6];
    }
    double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
    for (NodeState s : order) {
      box[0] = Math.min(box[0], s.getPosX());
      box[1] = Math.min(box[1], s.getPosY());
      box[2] = Math.max(box[2], s.getPosX());
      box[3] = Math.max(box[3], s.getPosY());
      box[4] = Math.min(box[4], s.getPosZ());
      box[5] = Math.max(box[5], s.getPosZ());
    }
    return box;
  }

}
