/*
 * Holds the state of one layout run: the vertex, the configuration, the start time, the iteration
 * count and progress, a random sampler, and two context objects. The elapsed time is measured from
 * construction.
 */
package app.layout.force;

import app.util.ClassUtil;
import app.util.Rng;
import app.util.RoutingContext;

public class PathState {

  private LayoutConstants config;

  private long startTime;

  private Vertex vertex;

  private int iterations;

  private double progress;

  private Rng sampler;

  private ClassUtil primary;

  private ClassUtil secondary;

  protected PathState() {
  }

  PathState(Vertex vertex, LayoutConstants config) {
    // Defaults to a seeded sampler and a separate fallback context.
    this(vertex, config, true, true);
  }

  PathState(Vertex vertex, LayoutConstants config, boolean dedicate, boolean primary) {
    this.vertex = vertex;
    this.config = config;
    this.startTime = System.currentTimeMillis();

    if (dedicate) {
      // The fixed seed makes the sampled sequence repeat from run to run. The else branch uses an
      // unseeded generator instead.
      this.sampler = new Rng(1337L);
      
      this.primary = RoutingContext.main.get();
      // Here primary is the boolean parameter, not the field. With false the secondary context is
      // the main one itself, so release does not dispose it.
      this.secondary = primary ? RoutingContext.fallback().get() : this.primary;
    }
    else {
      this.sampler = new Rng();
      
      this.primary = RoutingContext.main.get();
      this.secondary = primary ? RoutingContext.fallback().get() : this.primary;
    }
  }
  
  LayoutConstants getConfig() {
    return this.config;
  }

  public long getStartTime() {
    return startTime;
  }

  public double getProgress() {
    return progress;
  }

  void setProgress(double progress) {
    this.progress = progress;
  }

  public Vertex getVertex() {
    return vertex;
  }

  void setVertex(Vertex vertex) {
    this.vertex = vertex;
  }

  public int getIterations() {
    return iterations;
  }

  void setIterations(int iterations) {
    this.iterations = iterations;
  }

  public Rng getSampler() {
    return sampler;
  }

  /**
   * Milliseconds since this state was constructed.
   */
  public long getElapsedTime() {
    return System.currentTimeMillis() - startTime;
  }

  Vertex getRawVertex() {
    return vertex;
  }

  /**
   * Read from the configuration on each call. The protected no-argument constructor leaves config,
   * vertex and the contexts null.
   */
  public double getPreferredEdgeLength() {
    return this.config.getPreferredEdgeLength();
  }

  public double getMinimalNodeDistance() {
    return this.config.getMinimalNodeDistance();
  }

  ClassUtil getPrimary() {
    return primary;
  }

  ClassUtil getSecondary() {
    return secondary;
  }
  
  /**
   * After release, both context getters return null. secondary is disposed here unless it is the
   * shared main context, so call this only once.
   */
  void release() {
    if (this.secondary != this.primary) {
      this.secondary.dispose();
    }
    this.primary = null;
    this.secondary = null;
  }

}
