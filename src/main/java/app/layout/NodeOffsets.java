package app.layout;

/**
 * Scale between layout lengths and drawing lengths; 1 for plain layouts.
 */
class NodeOffsets {
  private final double factor;

  NodeOffsets(double factor) {
    this.factor = factor;
  }

  public double scale(double v) {
    return v * factor;
  }
}
