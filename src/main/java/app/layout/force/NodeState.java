package app.layout.force;

import app.graph.Edge;
import app.graph.Node2;

/**
 * The layout state of one node during an organic run: its position (the node centre), the radius
 * of the circle around its box, its group, and how far it moves per unit of force (its heat).
 */
class NodeState implements Interaction {

  private final GraphState owner;

  private final Node2 node;

  private final MutableLayoutPoint position = new MutableLayoutPoint();

  private final MutableLayoutPoint motion = new MutableLayoutPoint();

  private final MutableLayoutPoint force = new MutableLayoutPoint();

  private double radius;

  private double baseRadius;

  private Interaction parent;

  private boolean groupNode;

  private boolean fixed;

  private double heat;

  private double inertia;

  private int moves;

  NodeState(GraphState owner, Node2 node, double x, double y, double radius, double heat) {
    this.owner = owner;
    this.node = node;
    this.position.set(x, y, 0);
    this.radius = radius;
    this.baseRadius = radius;
    this.heat = heat;
  }

  /**
   * Moves the node by the given deltas and tells the listeners; the event carries the new
   * position and the deltas.
   */
  void move(double dx, double dy, double dz) {
    position.add(dx, dy, dz);
    owner.fireLayoutEvent(
      new LayoutListener.LayoutEvent(owner, this, getPosX(), getPosY(), getPosZ(), dx, dy, dz));
  }

  /**
   * Stores the sum of the forces of this round.
   */
  void setForce(LayoutPoint f) {
    force.set(f.getX(), f.getY(), f.getZ());
  }

  public void applyDisplacement(MutableLayoutPoint d) {
    motion.set(d.getX(), d.getY(), d.getZ());
    moves++;
    move(d.getX(), d.getY(), d.getZ());
  }

  public void setX(double x) {
    move(x - getPosX(), 0, 0);
  }

  public void setY(double y) {
    move(0, y - getPosY(), 0);
  }

  public LayoutPoint getPoint() {
    return position;
  }

  /**
   * How much of its forces the node follows.
   */
  public double getWeight() {
    return 1 - inertia;
  }

  /**
   * The last move relative to the preferred edge length.
   */
  public double getRelativeMotion() {
    return motion.getLength() / owner.getPreferredLength();
  }

  public double getPosX() {
    return position.getX();
  }

  public double getPosY() {
    return position.getY();
  }

  public double getPosZ() {
    return position.getZ();
  }

  public double getScale() {
    return heat;
  }

  /**
   * The sum of the forces of the last round.
   */
  public LayoutPoint getForce() {
    return force;
  }

  public double getRange() {
    return inertia;
  }

  public double getRadius() {
    return radius;
  }

  public double getCenterX() {
    return position.getX();
  }

  public double getCenterY() {
    return position.getY();
  }

  public double getCenterZ() {
    return position.getZ();
  }

  public Node2 getNode() {
    return node;
  }

  public boolean isFixed() {
    return fixed;
  }

  /**
   * The node at the other end of the first edge, or null.
   */
  public Interaction getNeighbor() {
    Edge e = node.firstOutEdge() != null ? node.firstOutEdge() : node.firstInEdge();
    return e == null ? null : owner.findInteraction(e.opposite(node));
  }

  public double getDistance() {
    return motion.getLength();
  }

  /**
   * The number of moves made so far.
   */
  public double getMoveCount() {
    return moves;
  }

  public boolean hasOutEdges() {
    return node.outDegree() > 0;
  }

  public boolean hasInEdges() {
    return node.inDegree() > 0;
  }

  public boolean isIsolated() {
    return node.degree() == 0;
  }

  public boolean hasParent() {
    return parent != null;
  }

  public Interaction getParent() {
    return parent;
  }

  public void setParent(Interaction parent) {
    this.parent = parent;
  }

  public boolean isGroupNode() {
    return groupNode;
  }

  public void setGroupNode(boolean groupNode) {
    this.groupNode = groupNode;
  }

  public void setRadius(double radius) {
    this.radius = radius;
  }

  public double getBaseRadius() {
    return baseRadius;
  }

  public void setPreferredRadius(double radius) {
    this.baseRadius = radius;
  }

  public double getHeat() {
    return heat;
  }

  public void setHeat(double heat) {
    this.heat = heat;
  }

  public double getInertia() {
    return inertia;
  }

  public void setInertia(double inertia) {
    this.inertia = inertia;
  }

  public void setFixed(boolean fixed) {
    this.fixed = fixed;
  }

  public LayoutPoint getMotion() {
    return motion;
  }

}
