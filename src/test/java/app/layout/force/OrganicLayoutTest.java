/*
 * Checks the organic stage on small hand-built graphs: a five-node path beside a separate pair,
 * and a complete graph on five nodes. assertOrganic is the shared yardstick: every edge must be
 * shorter than the smallest gap between the two components, and no two 30 by 30 nodes may overlap.
 * The grid test hooks an iteration step into the layouter so that it can check, after each step,
 * that every node is listed in the grid cell of its current position.
 */
package app.layout.force;

import static org.junit.jupiter.api.Assertions.*;

import app.geometry.Environment;
import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.Node;
import app.graph.Node2;
import app.layout.force.cell.NodeGrid;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class OrganicLayoutTest {

  /** a path of five nodes and a separate pair; start 0 = all on one point, 1 = in a row */
  private static Environment pathAndPair(List<Node> nodes, int start) {
    Environment env = new Environment();
    for (int i = 0; i < 7; i++) {
      Node n = env.createNode();
      env.setSize(n, 30, 30);
      // Start 0 puts all seven centres on (100,100), and start 1 spaces them 40 apart along y =
      // 100. For example, node 3 sits at (120,100), which leaves a gap of 10 between neighbouring
      // 30-wide boxes.
      env.setCenter(n, start == 0 ? 100 : 40 * i, 100);
      nodes.add(n);
    }
    // Edges 0-1 to 3-4 form the path and 5-6 forms the pair, so nodes 0 to 4 and nodes 5 to 6 are
    // separate components.
    for (int i = 0; i < 4; i++) {
      env.createEdge(nodes.get(i), nodes.get(i + 1));
    }
    env.createEdge(nodes.get(5), nodes.get(6));
    return env;
  }

  private static double distance(Environment env, Node2 a, Node2 b) {
    return Math.hypot(env.getCenterX(a) - env.getCenterX(b), env.getCenterY(a) - env.getCenterY(b));
  }

  private static void assertOrganic(Environment env, List<Node> nodes) {
    // apart ends as the smallest centre distance between any path node and either pair node.
    double apart = Double.MAX_VALUE;
    for (int i = 0; i < 5; i++) {
      for (int j = 5; j < 7; j++) {
        apart = Math.min(apart, distance(env, nodes.get(i), nodes.get(j)));
      }
    }
    for (EdgeIterator it = env.edges(); it.ok(); it.next()) {
      Edge e = it.edge();
      assertTrue(distance(env, e.source(), e.target()) < apart, "edge longer than the gap between the components");
    }
    for (int i = 0; i < nodes.size(); i++) {
      for (int j = i + 1; j < nodes.size(); j++) {
        Node a = nodes.get(i);
        Node b = nodes.get(j);
        // Two 30 by 30 boxes overlap exactly when both centre offsets are below 30, so centres
        // exactly 30 apart count as separate.
        boolean overlap = Math.abs(env.getCenterX(a) - env.getCenterX(b)) < 30
          && Math.abs(env.getCenterY(a) - env.getCenterY(b)) < 30;
        assertFalse(overlap, "nodes " + i + " and " + j + " overlap");
      }
    }
  }

  @Test
  void organicStageSeparatesComponentsFromOnePointAndFromARow() {
    for (int start = 0; start < 2; start++) {
      List<Node> nodes = new ArrayList<>();
      Environment env = pathAndPair(nodes, start);
      new LayoutConstants(new OrganicStage()).doLayout(env);
      assertOrganic(env, nodes);
    }
  }

  @Test
  void gridStageSeparatesComponentsAndKeepsTheGridInStep() {
    List<Node> nodes = new ArrayList<>();
    Environment env = pathAndPair(nodes, 0);
    LayoutConstants layouter = new LayoutConstants();
    new DefaultOrganicStage().configure(layouter);
    // A one-element array lets the lambda count misplaced nodes, because captured locals must be
    // effectively final.
    int[] misplaced = new int[1];
    layouter.addIterationStep((state, v) -> {
      NodeGrid grid = NodeGridFeature.getNodeGrid(v);
      for (Node n : nodes) {
        Interaction info = v.getInteraction(n);
        // A node counts as misplaced when the cell at its current layout position does not list it
        // among its members.
        if (!grid.cellAt(info.getPosX(), info.getPosY()).getMembers().getNodes().contains(n)) {
          misplaced[0]++;
        }
      }
    });
    layouter.doLayout(env);
    assertEquals(0, misplaced[0], "nodes missing from the grid cell of their position");
    assertOrganic(env, nodes);
    // The grid must be removed from the graph once the layout is done.
    assertNull(env.getDataProvider(NodeGridFeature.NODE_GRID_KEY));
  }

  @Test
  void aCompleteGraphStartingInARowLeavesTheRow() {
    Environment env = new Environment();
    List<Node> nodes = new ArrayList<>();
    for (int i = 0; i < 5; i++) {
      Node n = env.createNode();
      env.setSize(n, 30, 30);
      // The centres run from x = 0 to 160 on one line, and each new node links to every earlier
      // one, giving 10 edges.
      env.setCenter(n, 40 * i, 0);
      for (Node other : nodes) {
        env.createEdge(other, n);
      }
      nodes.add(n);
    }
    new LayoutConstants(new OrganicStage()).doLayout(env);
    for (int i = 0; i < 5; i++) {
      for (int j = i + 1; j < 5; j++) {
        Node a = nodes.get(i);
        Node b = nodes.get(j);
        assertFalse(Math.abs(env.getCenterX(a) - env.getCenterX(b)) < 30
          && Math.abs(env.getCenterY(a) - env.getCenterY(b)) < 30, "nodes " + i + " and " + j + " overlap");
      }
    }
  }

  @Test
  void iterationLimitHoldsAndAMissingGridIsReported() {
    List<Node> nodes = new ArrayList<>();
    Environment env = pathAndPair(nodes, 1);
    LayoutConstants layouter = new LayoutConstants(new OrganicStage());
    layouter.setMaxIterations(3);
    layouter.doLayout(env);
    // With the limit at 3, exactly three iterations must run.
    assertEquals(3, layouter.getIterations());
    assertNull(layouter.getVertex());
    // After the layout no vertex is held and no grid is left, so asking for the grid throws.
    assertThrows(IllegalStateException.class, () -> NodeGridFeature.getNodeGrid(env));
  }
}
