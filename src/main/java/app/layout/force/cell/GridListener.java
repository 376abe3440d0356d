package app.layout.force.cell;

import app.geometry.Environment;
import app.graph.GraphEvent;
import app.graph.GraphListener;
import app.graph.Node2;

/**
 * Keeps a {@link NodeGrid} in step with the nodes that are created in or removed from the graph.
 */
public class GridListener implements GraphListener {

  private final NodeGrid grid;

  public GridListener(NodeGrid g) {
    this.grid = g;
  }

  public void onGraphChanged(GraphEvent e) {
    if (!(e.getSource() instanceof Node2) || !(e.getGraph() instanceof Environment)) {
      return;
    }
    Environment env = (Environment) e.getGraph();
    Node2 n = (Node2) e.getSource();
    if (e.getType() == GraphEvent.NODE_CREATION || e.getType() == GraphEvent.NODE_REINSERTION) {
      grid.addAt(n, env.getCenterX(n), env.getCenterY(n), grid.zProvider.coordinate(n));
    } else if (e.getType() == GraphEvent.PRE_NODE_REMOVAL) {
      grid.removeAt(n, env.getCenterX(n), env.getCenterY(n), grid.zProvider.coordinate(n));
    }
  }

}
