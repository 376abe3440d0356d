package app.layout.force;

import app.graph.NodeCursor;
import app.graph.NodeMap2;

/**
 * Setup step that fixes the group nodes marked by {@link FixedGroupingFeature#FIXED_GROUP_KEY}:
 * they keep their place and size.
 */
public class FixedGroupStep implements Translator {

  public FixedGroupStep() {
  }

  public void translate(PathState s, Vertex v) {
    NodeMap2 marks = v.getGraph().getDataProvider(FixedGroupingFeature.FIXED_GROUP_KEY);
    if (marks == null) {
      return;
    }
    for (NodeCursor nc = v.getGraph().nodes(); nc.ok(); nc.next()) {
      Interaction info = v.getNodeInfo(nc.node());
      if (info.isGroupNode() && marks.getBool(nc.node())) {
        info.setFixed(true);
      }
    }
  }

}
