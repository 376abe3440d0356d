/*
 * Stateless convergence check whose thresholds subclasses may set. The time limit is compared with
 * the configuration's iteration count, not with the clock, both in isConverged and in getProgress.
 */
package app.layout.force;

/**
 * Convergence check using mean and largest motion thresholds plus optional iteration
 * limits.
 */
public class TerminationPolicy implements ConvergenceCheck {

  protected double zThreshold;

  protected double aThreshold;

  protected int maxHits;

  protected long maxTime;

  public TerminationPolicy() {
    // Defaults: mean threshold 0.05, largest threshold 0.03, no round or time limit.
    this(.05, .03);
  }

  public TerminationPolicy(double z, double a) {
    this.maxHits = Integer.MAX_VALUE;
    this.maxTime = Long.MAX_VALUE;
    this.zThreshold = z;
    this.aThreshold = a;
  }

  public double getZThreshold() {
    return this.zThreshold;
  }

  public void setZThreshold(double threshold) {
    this.zThreshold = threshold;
  }

  public double getAThreshold() {
    return this.aThreshold;
  }

  public void setAThreshold(double threshold) {
    this.aThreshold = threshold;
  }

  public int getMaxHits() {
    return maxHits;
  }

  public void setMaxHits(int maxHits) {
    // Zero means unlimited. It is stored as MAX_VALUE, which getProgress treats as no limit.
    if (maxHits == 0) {
      this.maxHits = Integer.MAX_VALUE;
      return;
    }
    this.maxHits = maxHits;
  }

  public long getMaxTime() {
    return maxTime;
  }

  public void setMaxTime(long maxTime) {
    // Zero means no limit, stored as MAX_VALUE.
    if (maxTime == 0) {
      this.maxTime = Long.MAX_VALUE;
      return;
    }
    this.maxTime = maxTime;
  }

  /**
   * Largest of threshold progress, rounds/maxHits and iterations/maxTime, kept below 1 so that only
   * convergence returns 1. Example: zThreshold 0.05 and mean motion 0.525 give 1 - 0.475/0.95 =
   * 0.5.
   */
  public double getProgress(PathState state) {
    if (isConverged(state)) {
      return 1;
    }
    double d = 1 - this.zThreshold;
    // Mean motion 1 gives 0 and mean motion at the threshold gives 1. Motion above 1 goes negative
    // and is clamped to 0 below.
    double p = 1 - (state.getVertex().getMeanMotion() - this.zThreshold) / d;
    double hits = 0;
    // Example: 30 rounds with maxHits 100 give 0.3. An unlimited MAX_VALUE adds nothing.
    if (this.maxHits > 0 && this.maxHits < Integer.MAX_VALUE) {
      hits = (double) state.getIterations() / maxHits;
    }
    p = Math.max(p, hits);
    double time = 0;
    if (this.maxTime > 0 && this.maxTime < Long.MAX_VALUE) {
      time = (double) state.getConfig().getIterations() / this.maxTime;
    }
    p = Math.max(p, time);
    if (p < 0) {
      p = 0;
    }
    if (p >= 1) {
      p = 1 - 1e-7;
    }
    return p;
  }

  public boolean isConverged(PathState state) {
    // Fewer than two nodes count as converged at once.
    if (state.getVertex().getScene().nodeCount() < 2) {
      return true;
    }
    return state.getConfig().getIterations() > this.maxTime
      || state.getIterations() >= this.maxHits
      || (state.getVertex().getMeanMotion() < this.zThreshold && state.getVertex().getMaxMotion()
      < this.aThreshold);
  }

}
