package app.layout.force;

/**
 * Variant of the organic stage that wraps the repulsion force into an {@link Integrator}
 * and adds the node grid feature {@link NodeGridFeature}.
 */
public class DefaultOrganicStage extends Config {

  /**
   * Creates an instance of DefaultOrganicStage.
   */
  public DefaultOrganicStage() {
    // Repulsion is wrapped in an Integrator and capped at 50 per step. It uses the alternate mode
    // while springs keep the default mode.
    this.repulsionStage = new BoundedForce(
      new Integrator(new RepulsionForce())
    , BoundedForce.DEFAULT_MODE, 0, 50
    );
    repulsionStage.setMode(BoundedForce.ALTERNATE_MODE);
    springStage.setMode(BoundedForce.DEFAULT_MODE);
  }

  Force createRepulsionForce() {
    return new Integrator((RepulsionForce) super.createRepulsionForce());
  }

  protected void configureFeatures(LayoutConstants root) {
    super.configureFeatures(root);

    // Resolved by name once and cached in a static field. A missing class surfaces as
    // NoClassDefFoundError.
    Class clazz = nodeGridFeatureClass;
    if (clazz == null) {
      nodeGridFeatureClass = clazz = loadClass("app.layout.force.NodeGridFeature");
    }
    addFeature(root, clazz);
  }

  static Class nodeGridFeatureClass;
  static Class loadClass(String s) {
    try {
      return Class.forName(s);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
