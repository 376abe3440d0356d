package app.layout.force;

import b.algo.ComponentFinder;
import app.geometry.Environment;
import app.graph.EdgeLabelData;
import app.graph.GroupMap;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeMap2;

/**
 * Layout feature that assigns a cool down factor to the nodes of each connected component
 * and reduces the heat of the nodes by that factor in every iteration.
 */
public class CoolDownFeature extends LayoutFeature {

  /**
   * Key of the data provider that holds the cool down factor of each node.
   */
  public static final Object COOL_DOWN_KEY = "CoolDownCalculator.DP_KEY_COOL_DOWN_FACTOR";

  private double coolDownFactor;

  /**
   * Creates a new instance of CoolDownFeature with the specified <code>factor</code>
   * @param factor the cool down factor
   */
  public CoolDownFeature(double factor) {
    super();
    this.coolDownFactor = factor;
  }

  /**
   * Registers the {@link CoolDownSpreader}, the {@link CoolDownUpdater} and a step
   * that disposes the cool down data.
   * @param stage the layout stage
   */
  public void configure(LayoutConstants stage) {
    super.configure(stage);

    //assign the cool down values to the nodes of each connected component
    stage.addStartStep(new CoolDownSpreader());

    //reduce the heat of the nodes by the assigned values
    stage.addIterationStep(new CoolDownUpdater());

    //remove temporary node values
    stage.addCleanupStep(new Translator() {
      public void translate(PathState ctx, Vertex vertex) {
        Environment store = vertex.getGraph();
        // The map is absent when the factor was 0 at start, so nothing is disposed then.
        NodeMap2 temperatureData = store.getDataProvider(COOL_DOWN_KEY);
        if (temperatureData == null) {
          return;
        }
        store.disposeNodeMap((GroupMap) temperatureData);
        store.removeDataProvider(COOL_DOWN_KEY);
      }
    });
  }

  /**
   * @see #setCoolDownFactor(double)
   * @return the factor
   */
  public double getCoolDownFactor() {
    return this.coolDownFactor;
  }

  /**
   * Sets the cool down factor.
   * A factor of <code>0</code> disables the cooling calculation.
   * @param factor the factor to set
   */
  public void setCoolDownFactor(double factor) {
    this.coolDownFactor = factor;
  }

  /**
   * Executes the cooling calculation.
   */
  static class CoolDownUpdater implements Translator {

    public void translate(PathState ctx, Vertex vertex) {
      Environment store = vertex.getGraph();
      NodeMap2 temperatureData = store.getDataProvider(COOL_DOWN_KEY);
      // No map means the spreader returned early, so heat is left unchanged.
      if (temperatureData == null) {
        return;
      }
      Interaction info;
      NodeCursor nc = store.nodes();
      Node2 node;
      while (nc.ok()) {
        node = nc.node();
        info = vertex.getNodeInfo(node);
        double temperature = temperatureData.getDouble(node);

        // Heat decays geometrically. Example: a value of 0.05 keeps 95% per iteration, about 60%
        // after 10.
        info.setHeat(info.getHeat() * (1d - temperature));
        nc.next();
      }

    }
  }

  /**
   * A class that executes the spreading calculation.
   */
  class CoolDownSpreader implements Translator {

    private double spreadFactor = 0.1;

    public void translate(PathState ctx, Vertex vertex) {
      // The factor is read at each start, so a change through setCoolDownFactor applies to the
      // next layout.
      if (coolDownFactor == 0) {
        return;
      }
      Environment store = vertex.getGraph();
      GroupMap temperatureData = store.createNodeMap();
      store.addDataProvider(COOL_DOWN_KEY, temperatureData);
      EdgeLabelData[] components = ComponentFinder.components(store);
      // Every node of a component gets the same value, which depends only on the component's size.
      for (int j = 0; j < components.length; j++) {
        EdgeLabelData cc = components[j];
        NodeCursor nc = cc.nodes();
        Node2 node;
        while (nc.ok()) {
          node = nc.node();
          temperatureData.setDouble(node, computeSpread(cc.size()));
          nc.next();

        }
      }
    }

    /**
     * Computes the cool down value for the nodes of a connected component.
     *
     * @param size the number of nodes in the component
     * @return the cool down value for the nodes of the component
     */
    double computeSpread(int size) {
      // 0.1 divided by the node count, but never below the cool down factor, and components over
      // 32 nodes always use the factor. Example: factor 0.01 gives 0.02 for 5 nodes and 0.01 for
      // 20.
      double factor = spreadFactor / size;
      //small values and large components use the cool down factor
      if (factor < coolDownFactor || size > 32) {
        factor = coolDownFactor;
      }

      return factor;
    }
  }
}
