package app.layout.force;

/**
 * Wraps a force and bounds its length. Forces shorter than the lower bound are dropped. In
 * DEFAULT_MODE longer ones are cut to the upper bound; in ALTERNATE_MODE the length L is bent
 * smoothly towards it, to upper * L / (L + upper). Finally the move that the force causes (its
 * length times the node's heat) is capped at the maximum displacement.
 */
public class BoundedForce implements Force {

  public static final int DEFAULT_MODE = 0;

  public static final int ALTERNATE_MODE = 1;

  private final Force force;

  private int mode;

  private final double lower;

  private final double upper;

  private final double maxDisplacement;

  public BoundedForce(Force f, int mode, double lower, double upper) {
    this(f, mode, lower, upper, Double.MAX_VALUE);
  }

  public BoundedForce(Force f, int mode, double lower, double upper, double maxDisplacement) {
    this.force = f;
    this.mode = mode;
    this.lower = lower;
    this.upper = upper;
    this.maxDisplacement = maxDisplacement;
  }

  public void setMode(int m) {
    this.mode = m;
  }

  public Force getForce() {
    return force;
  }

  public LayoutPoint computeForce(Interaction node, PathState state, MutableLayoutPoint out) {
    LayoutPoint f = force.computeForce(node, state, out);
    double length = f.getLength();
    if (length == 0 || length < lower) {
      out.reset();
      return out;
    }
    double bounded = mode == ALTERNATE_MODE ? upper * length / (length + upper) : Math.min(length, upper);
    if (node.getHeat() > 0) {
      bounded = Math.min(bounded, maxDisplacement / node.getHeat());
    }
    double s = bounded / length;
    out.set(f.getX() * s, f.getY() * s, f.getZ() * s);
    return out;
  }

}
