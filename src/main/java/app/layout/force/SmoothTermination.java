/*
 * Convergence check that ends a run at fewer than two nodes, at maxHits rounds, after maxTime
 * milliseconds, or when mean and largest motion are both under their thresholds. getProgress
 * combines three weighted motion terms, squares the sum, and takes the larger of that and the
 * round and time fractions. It then smooths the result across calls, so one instance must follow
 * one run at a time.
 */
package app.layout.force;

public class SmoothTermination implements ConvergenceCheck {

  protected double zThreshold;

  protected double aThreshold;

  protected int maxHits;

  protected long maxTime;

  private double smoothedScore;

  public SmoothTermination() {
    // Defaults: mean threshold 0.03, largest threshold 0.02, a 30-second limit, no round limit.
    this(.03, .02);
    this.maxTime = 30000L;
  }

  public SmoothTermination(double z, double a) {
    this.maxHits = Integer.MAX_VALUE;
    this.maxTime = 30000L;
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
    // Zero means unlimited.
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
    if (maxTime == 0) {
      this.maxTime = Long.MAX_VALUE;
      return;
    }
    this.maxTime = maxTime;
  }

  public double getProgress(PathState state) {
    if (isConverged(state)) {
      return 1;
    }
    // The smoothed score starts over with each new run.
    if (state.getIterations() < 1) {
      this.smoothedScore = 0;
    }
    double wZ = .4;
    double wA = .5;
    double wD = .1;
    double dz = 1 - this.zThreshold;
    Vertex v = state.getVertex();
    // Example: z 0.03, a 0.02 and both motions 0.5 give terms 0.515, 0, 0.510. The sum is 0.257,
    // which squares to 0.066.
    double z = (1 - v.getMeanMotion()) / dz;
    double da = 1 - (this.zThreshold + this.aThreshold);
    double a = (1 - (v.getMeanMotion() + v.getMaxMotion())) / da;
    dz = 1 - this.aThreshold;
    double d = (1 - v.getMaxMotion()) / dz;
    double combined = wZ * z + wA * a + wD * d;
    combined = combined * combined;
    double hits = 0;
    if (this.maxHits > 0 && this.maxHits < Integer.MAX_VALUE) {
      hits = (double) state.getIterations() / maxHits;
    }
    combined = Math.max(combined, hits);
    double time = 0;
    if (this.maxTime > 0 && this.maxTime < Long.MAX_VALUE) {
      time = (double) state.getElapsedTime() / this.maxTime;
    }
    combined = Math.max(combined, time);
    double smoothingFactor = .6;
    // Each call moves the score 40% of the way towards the new value. Starting from 0, the example
    // above gives 0.026.
    this.smoothedScore = (smoothedScore * smoothingFactor) + (combined * (1 - smoothingFactor));
    double finalScore = smoothedScore;
    if (finalScore < 0) {
      finalScore = 0;
    }
    // Kept below 1 so that only convergence returns 1.
    if (finalScore >= 1) {
      finalScore = 1 - 1e-7;
    }
    return finalScore;
  }

  public boolean isConverged(PathState state) {
    Vertex vertex = state.getVertex();
    // With fewer than two nodes there is nothing to lay out, so the run counts as finished.
    if (vertex.getScene().nodeCount() < 2) {
      return true;
    }
    return state.getElapsedTime() > this.maxTime
      || state.getIterations() >= this.maxHits
      || (vertex.getMeanMotion() < this.zThreshold && vertex.getMaxMotion() < this.aThreshold);
  }

}
