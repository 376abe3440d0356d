package app.layout.force;

import app.geometry.Environment;
import app.layout.force.cell.GridListener;
import app.layout.force.cell.NodeGrid;
import app.graph.Node2;
import app.graph.NodeMap2;
import app.util.Predicate;

/**
 * Layout feature that keeps a {@link NodeGrid} of the nodes up to date during the layout
 * and registers it as data provider under {@link #NODE_GRID_KEY}.
 * It is loaded by name from {@link DefaultOrganicStage}.
 */
public class NodeGridFeature extends LayoutFeature {

  /**
   * The data provider key, the data provider delivers the {@link NodeGrid grid} for a graph.
   * <p>
   * The data provider is added when the layout is set up and removed in the cleanup step.</p>
   */
  public static final Object NODE_GRID_KEY = "NodeGridFeature.DP_KEY_NODE_GRID";

  /**
   * Used for both cell dimensions of the grid.
   */
  private int cellSize;
  private NodeGrid grid;
  private GridListener gridListener;

  /**
   * Creates an instance with the default cell size 300.
   */
  public NodeGridFeature() {
    this(300);
  }

  /**
   * Creates an instance with the specified cell size.
   */
  public NodeGridFeature(int cellSize) {
    this.cellSize = cellSize;
  }

  public void configure(LayoutConstants root) {
    super.configure(root);

    root.addSetupStep(new Translator() {
      public void translate(PathState ctx, Vertex vertex) {
        // The third coordinate comes from the current interaction. Nodes without one are placed at
        // 0.
        grid = new NodeGrid(cellSize, cellSize, new NodeGrid.CoordinateProvider() {
          public double coordinate(Node2 v) {
            Interaction vi = vertex.getInteraction(v);
            if (vi == null) {
              return 0.0d;
            }
            return vi.getPosZ();
          }
        });
        grid.addGraph(vertex.getGraph());
        // The graph listener follows structural changes; the layout listener below follows moves.
        gridListener = new GridListener(grid);
        vertex.getGraph().addListener(gridListener);
        vertex.getGraph().addDataProvider(NODE_GRID_KEY, new Predicate() {
          public Object get(Object d) {
            return grid;
          }
        });

        //keep the grid in sync with node movements
        vertex.addLayoutListener(new LayoutListener() {
          public void layoutChanged(LayoutListener.LayoutEvent event) {
            // The event holds the new position and the deltas: the node is removed at its old
            // position and re-added at the new one, so its cell follows the move.
            grid.removeAt(event.getNode().getNode(), event.getX() - event.getDx(), event.getY() - event.getDy(), event.getZ() - event.getDz());
            grid.addAt(event.getNode().getNode(), event.getX(), event.getY(), event.getZ());
          }
        });

      }
    });

    //rebuild the grid
    root.addStartStep(new Translator() {
      public void translate(PathState ctx, Vertex vertex) {
        if (grid == null) {
          return;
        }
        // Rebuilt at every start so positions set between setup and start are reflected.
        grid.clear();
        grid.addGraph(vertex.getGraph());
      }
    });

    root.addCleanupStep(new Translator() {
      public void translate(PathState ctx, Vertex vertex) {
        // Detaches the listener and provider. The grid field is kept until the next setup replaces
        // it.
        vertex.getGraph().removeListener(gridListener);
        vertex.getGraph().removeDataProvider(NODE_GRID_KEY);
      }
    });
  }

  /**
   * Returns the {@link NodeGrid} assigned to the graph of the specified context.
   *
   * @param vertex the context
   * @return the node grid
   * @throws IllegalStateException if no data provider is registered for {@linkplain #NODE_GRID_KEY}
   */
  public static NodeGrid getNodeGrid(Vertex vertex) {
    return getNodeGrid(vertex.getGraph());
  }

  public static NodeGrid getNodeGrid(Environment graph) {
    NodeMap2 provider = graph.getDataProvider(NODE_GRID_KEY);
    if (provider == null) {
      throw new IllegalStateException("No DataProvider containing the grid found." +
        "Has the feature NodeGridFeature been added to the GenericOrganicLayouter?");
    }
    // The provider ignores its argument, so any key yields the grid.
    return (NodeGrid) provider.get(null);
  }
}
