package app.layout.force;

/**
 * Exact node repulsion over all pairs, with the same sum as the repulsion of
 * {@link OrganicStage}: (preferred distance / gap)^2 away from every other non-fixed node.
 */
public class RepulsionForce implements Force {

  private final Force exact = new OrganicStage.RepulsionForce();

  public RepulsionForce() {
  }

  public LayoutPoint computeForce(Interaction node, PathState state, MutableLayoutPoint out) {
    return exact.computeForce(node, state, out);
  }

}
