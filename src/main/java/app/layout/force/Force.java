package app.layout.force;

/**
 * A force acting on one node in each iteration. Forces are measured in units of the preferred edge
 * length: a force of length 1 is what a spring stretched to twice its length exerts.
 */
public interface Force {

  /**
   * Adds the force on the given node into out, which the driver passes in zeroed, and returns the
   * resulting vector.
   */
  LayoutPoint computeForce(Interaction node, PathState state, MutableLayoutPoint out);

}
