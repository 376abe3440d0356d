package app.layout.force;

import app.graph.NodeCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Start step that holds the contents of fixed groups in place: every node inside a fixed group
 * gets inertia 1, so its forces no longer move it, while it still repels the other nodes. Cleanup
 * gives the nodes their former inertia back.
 */
public class NetworkView implements Translator {

  private final List<Interaction> held = new ArrayList<>();

  private final List<Double> inertia = new ArrayList<>();

  /**
   * Creates the step for the given layouter; one instance serves its runs one after another.
   */
  public NetworkView(LayoutConstants c) {
  }

  public void translate(PathState s, Vertex v) {
    for (NodeCursor nc = v.getGraph().nodes(); nc.ok(); nc.next()) {
      Interaction info = v.getNodeInfo(nc.node());
      for (Interaction group = info.getParent(); group != null; group = group.getParent()) {
        if (group.isFixed()) {
          held.add(info);
          inertia.add(info.getInertia());
          info.setInertia(1);
          break;
        }
      }
    }
  }

  public void cleanup(Vertex v) {
    for (int i = 0; i < held.size(); i++) {
      held.get(i).setInertia(inertia.get(i));
    }
    held.clear();
    inertia.clear();
  }

}
