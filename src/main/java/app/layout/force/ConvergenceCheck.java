package app.layout.force;

/**
 * Decides when the iteration of the organic layout stops.
 */
public interface ConvergenceCheck {

  /**
   * Progress of the run in [0,1); 1 only once the run has converged.
   */
  double getProgress(PathState s);

  boolean isConverged(PathState s);

}
