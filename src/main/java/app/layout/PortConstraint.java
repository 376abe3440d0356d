package app.layout;

/**
 * A layer constraint of a node towards a partner id: the kind gives the relative layer (0 same
 * layer, +-2 a forward or backward hint, other values a relative layer).
 */
class PortConstraint extends EdgeFeature {
  private final Object kind;
  private final Object target;
  private final Object mode;
  private final Object weight;

  PortConstraint(Object kind, Object target, Object mode, Object weight) {
    this.kind = kind;
    this.target = target;
    this.mode = mode;
    this.weight = weight;
  }

  public Object getKind() {
    return kind;
  }

  public Object getTarget() {
    return target;
  }

  public Object getMode() {
    return mode;
  }

  public Object getWeight() {
    return weight;
  }

  public int side() {
    return kind instanceof Number ? ((Number) kind).intValue() : 0;
  }

  public Object partner() {
    return getTarget();
  }
}
