package app.layout.force;

/**
 * Layout feature for fixed groups. It adds the feature class {@link GroupingFeature},
 * a {@link FixedGroupStep} and a {@link NetworkView} that is cleaned up at the end of the layout.
 */
public class FixedGroupingFeature extends LayoutFeature {
  /**
   * DataProvider key that marks the fixed group nodes.
   */
  public static final Object FIXED_GROUP_KEY = "y.layout.organic.generic.FixedGroupingFeature.FIXED_GROUP_NODE_DP_KEY";

  static Class initializerClass;

  public void configure(LayoutConstants stage) {
    super.configure(stage);
    // Resolved by name once and cached in a static field. A missing class raises
    // NoClassDefFoundError.
    Class clazz = initializerClass;
    if (clazz == null) {
      initializerClass = clazz = loadClass("app.layout.force.GroupingFeature");
    }
    addFeature(stage, clazz);

    stage.addSetupStep(new FixedGroupStep());
    // The same instance runs at start and receives the cleanup call, so both act on one object.
    final NetworkView fixedGroupingInitializer = new NetworkView(stage);
    stage.addStartStep(fixedGroupingInitializer);
    stage.addCleanupStep(new Translator() {
      public void translate(PathState ctx, Vertex vertex) {
        fixedGroupingInitializer.cleanup(vertex);
      }
    });
  }

  static Class loadClass(String s) {
    try {
      return Class.forName(s);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
