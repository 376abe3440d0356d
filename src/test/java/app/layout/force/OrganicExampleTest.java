/*
 * Lays out GraphML resources with the organic stage and checks the result. layOut registers the
 * three hierarchy maps on a fresh graph before reading, so they are in place when the file is
 * read. It then runs the layouter with a cool-down feature. One test checks that a group encloses
 * its members, and the other that edges keep no bend points.
 */
package app.layout.force;

import static org.junit.jupiter.api.Assertions.*;

import app.geometry.Bounds;
import app.geometry.Environment;
import app.graph.EdgeIterator;
import app.graph.GroupMap;
import app.graph.Node2;
import app.graph.NodeCursor;
import b.f.grouping.HierarchyKeys;
import graphml.handlers.GraphMLSerializer;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class OrganicExampleTest {

  /** reads the resource into a graph with the hierarchy maps and lays it out as the example does */
  private static Environment layOut(String resource) throws IOException {
    Environment graph = new Environment();
    graph.addDataProvider(HierarchyKeys.NODE_ID, new GroupMap());
    graph.addDataProvider(HierarchyKeys.PARENT_NODE_ID, new GroupMap());
    graph.addDataProvider(HierarchyKeys.GROUP_NODE, new GroupMap());
    try (InputStream in = OrganicExampleTest.class.getResourceAsStream(resource)) {
      new GraphMLSerializer().read(graph, in);
    }
    new LayoutConstants(new OrganicStage(), new CoolDownFeature(0.01)).doLayout(graph);
    return graph;
  }

  @Test
  void aGroupHoldsItsMembersAfterTheLayout() throws IOException {
    Environment graph = layOut("/app/layout/force/organic-group.graphml");
    List<Node2> nodes = new ArrayList<>();
    for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
      nodes.add(c.node());
    }
    // The first node in iteration order is taken as the group and the next two as its members, so
    // the resource must list them in that order.
    Bounds g = graph.nodeBounds(nodes.get(0));
    for (Node2 member : nodes.subList(1, 3)) {
      Bounds m = graph.nodeBounds(member);
      // Containment is inclusive on all four sides, so a member touching the group's border still
      // passes.
      assertTrue(m.x >= g.x && m.y >= g.y && m.x + m.width <= g.x + g.width && m.y + m.height <= g.y + g.height,
        "member outside its group");
    }
  }

  @Test
  void edgesKeepNoBendsAtTheirNodesOldPlaces() throws IOException {
    Environment graph = layOut("/graphml/small.graphml");
    for (EdgeIterator it = graph.edges(); it.ok(); it.next()) {
      // Every edge must end with zero bend points, so no bend from the file's old node positions
      // may survive the layout.
      assertEquals(0, graph.getEdgeLayout(it.edge()).pointCount(), "bends left behind");
    }
  }
}
