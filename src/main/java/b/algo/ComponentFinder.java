package b.algo;

import app.geometry.Environment;
import app.graph.EdgeIterator;
import app.graph.EdgeLabelData;
import app.graph.Node2;
import app.graph.NodeCursor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Connected components of a graph.
 */
public class ComponentFinder {

  private ComponentFinder() {
  }

  /**
   * One node list per connected component, edge directions ignored; the components come in the
   * order of their first node, and each list in breadth-first order.
   */
  public static EdgeLabelData[] components(Environment env) {
    List<EdgeLabelData> result = new ArrayList<>();
    Set<Node2> seen = new HashSet<>();
    for (NodeCursor nc = env.nodes(); nc.ok(); nc.next()) {
      Node2 start = nc.node();
      if (!seen.add(start)) {
        continue;
      }
      EdgeLabelData component = new EdgeLabelData();
      ArrayDeque<Node2> queue = new ArrayDeque<>();
      queue.add(start);
      while (!queue.isEmpty()) {
        Node2 n = queue.poll();
        component.add(n);
        for (EdgeIterator it = n.edges(); it.ok(); it.next()) {
          Node2 o = it.edge().opposite(n);
          if (seen.add(o)) {
            queue.add(o);
          }
        }
      }
      result.add(component);
    }
    return result.toArray(new EdgeLabelData[0]);
  }

}
