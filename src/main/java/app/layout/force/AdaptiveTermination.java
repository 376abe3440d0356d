/*
 * Termination policy with no time limit whose mean-motion and largest-motion thresholds both come
 * from one sharpness factor.
 */
package app.layout.force;

public class AdaptiveTermination extends TerminationPolicy {

  private double sharpness;

  public AdaptiveTermination() {
    this.setMaxTime(Long.MAX_VALUE);
    this.setSharpness(1.0);
  }

  public double getSharpness() {
    return sharpness;
  }


  public void setSharpness(double factor) {
    this.sharpness = factor;
    interpolateRanges(factor);
  }

  // Higher sharpness lowers both thresholds linearly towards their minimum.
  private void interpolateRanges(double factor) {
    double rangeZmin = 0.02;
    double rangeZmax = 0.5;
    // Example: factor 1 gives 0.02, factor 0.5 gives 0.26, factor 0 gives 0.5.
    double z = rangeZmax - (rangeZmax - rangeZmin) * factor;
    setZThreshold(z);
    double rangeAmin = 0.02;
    double rangeAmax = 0.2;
    // Same mapping: factor 1 gives 0.02, factor 0.5 gives 0.11.
    double a = rangeAmax - (rangeAmax - rangeAmin) * factor;
    setAThreshold(a);
  }
}
