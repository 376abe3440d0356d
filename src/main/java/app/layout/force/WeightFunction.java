package app.layout.force;

/**
 * Gives a weight for one interaction from the current path state.
 */
interface WeightFunction {

  double weight(Interaction interaction, PathState state);

}
