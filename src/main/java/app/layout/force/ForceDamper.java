package app.layout.force;

/**
 * Sets the force of a node to its normalized motion vector, scaled by the
 * square root of its heat, its inertia and a force scale.
 */
class ForceDamper implements ForceModifier {
  private double forceScale;

  ForceDamper() {
    this(100);
  }

  ForceDamper(double forceScale) {
    this.forceScale = forceScale;
  }

  public double getForceScale() {
    return forceScale;
  }

  public void setForceScale(double forceScale) {
    this.forceScale = forceScale;
  }

  /**
   * Replaces the force with the motion direction, with length (1 - inertia)*sqrt(heat)*forceScale.
   * Example: heat 4, inertia 0.5 and scale 100 give 100. Zero heat, inertia 1 or zero motion leave
   * the node and force untouched.
   */
  public void applyForce(Interaction vi, PathState ctx, MutableLayoutPoint force) {
    double heat = vi.getHeat();
    if (heat == 0d) {
      return;
    }

    if (vi.getInertia() == 1) {
      return;
    }
    double rootHeat = Math.sqrt(heat);
    if (rootHeat == 0d) {
      return;
    }
    LayoutPoint p = vi.getMotion();

    if (p.isZero()) {
      return;
    }

    force.set(p.getX(), p.getY(), p.getZ());
    force.normalize();

    force.scale((1 - vi.getInertia()) * rootHeat * forceScale);

    vi.applyDisplacement(force);

  }
}
