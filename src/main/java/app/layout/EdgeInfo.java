package app.layout;

import app.geometry.Environment;
import app.geometry.PortGroupKeys;
import app.graph.Edge;
import app.graph.NodeMap2;

/**
 * The layout data of one edge of a layered layout. An edge created for an input edge (a segment
 * of a long edge, a connector edge) keeps that edge as its original; the group ids are read from
 * the original's providers at the ends that the original's ends carry over to, so that they
 * follow a reversal.
 */
class EdgeInfo {
  private final Environment env;
  private final Edge original;
  private final Edge parent;
  private boolean reversed;
  private boolean hasSource;
  private boolean hasTarget;
  private app.geometry.NodeInfo sourcePort;
  private app.geometry.NodeInfo targetPort;
  private double position;
  private final Descriptor descriptor;

  EdgeInfo(Environment env, Edge original, Edge parent, boolean reversed, boolean hasSource,
           boolean hasTarget, Descriptor descriptor) {
    this.env = env;
    this.original = original;
    this.parent = parent;
    this.reversed = reversed;
    this.hasSource = hasSource;
    this.hasTarget = hasTarget;
    this.descriptor = descriptor;
  }

  public boolean isReversed() {
    return reversed;
  }

  /** Turns the data round with its edge. */
  void reverse() {
    reversed = !reversed;
    boolean ends = hasSource;
    hasSource = hasTarget;
    hasTarget = ends;
    app.geometry.NodeInfo port = sourcePort;
    sourcePort = targetPort;
    targetPort = port;
  }

  public Edge getOriginalEdge() {
    return original;
  }

  public Edge getParent() {
    return parent;
  }

  public app.geometry.NodeInfo getSourcePort() {
    return sourcePort;
  }

  public app.geometry.NodeInfo getTargetPort() {
    return targetPort;
  }

  public app.geometry.NodeInfo getSourcePortConstraint() {
    return getSourcePort();
  }

  public app.geometry.NodeInfo getTargetPortConstraint() {
    return getTargetPort();
  }

  void setPort(boolean atSource, app.geometry.NodeInfo pc) {
    if (atSource) {
      sourcePort = pc;
    } else {
      targetPort = pc;
    }
  }

  /** Id read at the current source end from the provider of the original's end there. */
  private Object sourceValue(Object sourceKey, Object targetKey) {
    if (!hasSource) {
      return null;
    }
    NodeMap2 ids = env.getDataProvider(reversed ? targetKey : sourceKey);
    return ids == null ? null : ids.get(original);
  }

  private Object targetValue(Object sourceKey, Object targetKey) {
    if (!hasTarget) {
      return null;
    }
    NodeMap2 ids = env.getDataProvider(reversed ? sourceKey : targetKey);
    return ids == null ? null : ids.get(original);
  }

  public Object getSourceGroupId() {
    return sourceValue(PortGroupKeys.SOURCE_PORT_GROUP_KEY, PortGroupKeys.TARGET_PORT_GROUP_KEY);
  }

  public Object getTargetGroupId() {
    return targetValue(PortGroupKeys.SOURCE_PORT_GROUP_KEY, PortGroupKeys.TARGET_PORT_GROUP_KEY);
  }

  public Object getSourceId() {
    return sourceValue(PortGroupKeys.SOURCE_EDGE_GROUP_KEY, PortGroupKeys.TARGET_EDGE_GROUP_KEY);
  }

  public Object getTargetId() {
    return targetValue(PortGroupKeys.SOURCE_EDGE_GROUP_KEY, PortGroupKeys.TARGET_EDGE_GROUP_KEY);
  }

  /** A port group at the source end may be merged there. */
  public Group getSourceGroup() {
    return getSourceGroupId() == null ? null : Group.MERGEABLE;
  }

  public Group getTargetGroup() {
    return getTargetGroupId() == null ? null : Group.MERGEABLE;
  }

  public Descriptor getDescriptor() {
    return descriptor;
  }

  public double position() {
    return position;
  }

  void setPosition(double position) {
    this.position = position;
  }

  /** Edges of this layout carry no linked labels. */
  public boolean isLinked() {
    return false;
  }

  /**
   * Side-bound ports that keep a degree-one node out of its neighbour's layer; nothing in this
   * layout sets them (port constraints and port candidates are checked on their own there).
   */
  public Object leftPort() {
    return null;
  }

  public Object rightPort() {
    return null;
  }

  public Object topPort() {
    return null;
  }

  public Object bottomPort() {
    return null;
  }

  boolean hasSource() {
    return hasSource;
  }

  boolean hasTarget() {
    return hasTarget;
  }

  /** Whether a port group may be merged at its source or target end. */
  static class Group {
    static final Group MERGEABLE = new Group();

    public boolean allowsSourceMerge() {
      return true;
    }

    public boolean allowsTargetMerge() {
      return true;
    }
  }

  /** Kind of an edge: whether its direction counts, and its routing code (0 plain, 1 grouped). */
  static class Descriptor {
    static final Descriptor PLAIN = new Descriptor(true, (byte) 0);
    static final Descriptor GROUPED = new Descriptor(true, (byte) 1);

    private final boolean oriented;
    private final byte typeCode;

    Descriptor(boolean oriented, byte typeCode) {
      this.oriented = oriented;
      this.typeCode = typeCode;
    }

    public boolean isOriented() {
      return oriented;
    }

    public Descriptor getNodeType() {
      return this;
    }

    public byte typeCode() {
      return typeCode;
    }
  }
}
