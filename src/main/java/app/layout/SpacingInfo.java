package app.layout;

/**
 * The spacing a node keeps to its neighbours in a layer.
 */
class SpacingInfo {
  private final double spacing;

  SpacingInfo(double spacing) {
    this.spacing = spacing;
  }

  public double getSpacing() {
    return spacing;
  }
}
