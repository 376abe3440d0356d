package app.layout.force;

/**
 * Base of the organic configurations: a spring force along the edges and a repulsion force
 * between the nodes, each wrapped in a {@link BoundedForce}. The stages are built from the
 * templates that subclasses override.
 */
public class Config extends LayoutFeature {

  protected BoundedForce springStage;

  protected BoundedForce repulsionStage;

  private double maximumDisplacement = 50;

  public Config() {
    springStage = new BoundedForce(createSpringForce(), BoundedForce.DEFAULT_MODE, 0, 200, maximumDisplacement);
    repulsionStage = new BoundedForce(createRepulsionForce(), BoundedForce.DEFAULT_MODE, 0, 200, maximumDisplacement);
  }

  Force createSpringForce() {
    return new OrganicStage.SpringForce();
  }

  Force createRepulsionForce() {
    return new RepulsionForce();
  }

  /**
   * Adds both stages as forces, then the features.
   */
  public void configure(LayoutConstants c) {
    super.configure(c);
    c.addForce(springStage);
    c.addForce(repulsionStage);
    configureFeatures(c);
  }

  /**
   * Hook for subclasses that add features; the base adds none.
   */
  protected void configureFeatures(LayoutConstants c) {
  }

  /**
   * The longest move, in coordinates, that one force may cause in one iteration.
   */
  double getMaximumDisplacement() {
    return maximumDisplacement;
  }

}
