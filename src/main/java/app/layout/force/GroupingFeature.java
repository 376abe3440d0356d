package app.layout.force;

import app.geometry.Environment;
import app.graph.Node2;
import app.graph.NodeCursor;
import b.f.grouping.Grouping;

/**
 * Layout feature that copies the grouping of the graph into the node states at setup: which nodes
 * are groups and which group holds each node. It is loaded by name from
 * {@link FixedGroupingFeature}.
 */
public class GroupingFeature extends LayoutFeature {

  public GroupingFeature() {
  }

  public void configure(LayoutConstants c) {
    super.configure(c);
    c.addSetupStep(new Translator() {
      public void translate(PathState ctx, Vertex v) {
        Environment env = v.getGraph();
        if (!Grouping.isGroupingGraph(env)) {
          return;
        }
        Grouping grouping = new Grouping(env);
        for (NodeCursor nc = env.nodes(); nc.ok(); nc.next()) {
          Node2 n = nc.node();
          Interaction info = v.getNodeInfo(n);
          info.setGroupNode(grouping.isGroupNode(n));
          Node2 parent = grouping.getParent(n);
          if (parent != null) {
            info.setParent(v.getInteraction(parent));
          }
        }
        grouping.dispose();
      }
    });
  }

}
