package app.layout.force;

/**
 * Adjusts the displacement of a node after its forces are summed.
 */
public interface ForceModifier {

  void applyForce(Interaction node, PathState s, MutableLayoutPoint d);

}
