package app.layout.force;

/**
 * Base of the parts that configure an organic layouter with steps and forces.
 */
public class LayoutFeature {

  public LayoutFeature() {
  }

  /**
   * Registers this feature with the layouter, so that {@link #addFeature} adds no second instance
   * of its class. Subclasses add their steps and forces after calling this.
   */
  public void configure(LayoutConstants c) {
    c.putFeature(this);
  }

  /**
   * Creates an instance of k and configures it, unless the layouter already holds one.
   */
  public void addFeature(LayoutConstants c, Class k) {
    if (c.getFeature(k) != null) {
      return;
    }
    LayoutFeature feature;
    try {
      feature = (LayoutFeature) k.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Cannot create feature " + k.getName(), e);
    }
    feature.configure(c);
  }

}
