/*
 * Tests the force-directed layouter: fixed groups, target and bounds forces, cool-down, the
 * integrator, the shared routing context, edge repulsion, the spring's alternate exponent and
 * termination checks. Most tests build an Environment, configure a LayoutConstants with
 * OrganicStage plus features or forces, run doLayout and check node centres afterwards. Start and
 * cleanup steps read the interaction state before and after the iterations. Other tests build a
 * GraphState and PathState directly and call one force's computeForce, with no full layout run.
 */
package app.layout.force;

import static org.junit.jupiter.api.Assertions.*;

import app.geometry.Environment;
import app.graph.GroupMap;
import app.graph.Node;
import app.util.RoutingContext;
import b.f.grouping.HierarchyKeys;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ForcesAndFeaturesTest {

  /**
   * Makes a 30 by 30 node centred at (x, y).
   */
  private static Node node(Environment env, double x, double y) {
    Node n = env.createNode();
    env.setSize(n, 30, 30);
    env.setCenter(n, x, y);
    return n;
  }

  @Test
  void fixedGroupKeepsItsInnerLayout() {
    Environment env = new Environment();
    Node group = env.createNode();
    env.setSize(group, 200, 120);
    env.setCenter(group, 0, 0);
    Node m1 = node(env, -50, 0);
    Node m2 = node(env, 50, 0);
    env.createEdge(m1, m2);
    Node outside = node(env, 400, 0);
    env.createEdge(m1, outside);
    env.createEdge(node(env, 400, 60), outside);
    // The hierarchy is given through GroupMaps: each listed node is its own id, m1 and m2 have the
    // group as parent, and the group is marked both as a group node and as fixed.
    GroupMap ids = new GroupMap();
    GroupMap parents = new GroupMap();
    GroupMap groups = new GroupMap();
    GroupMap fixed = new GroupMap();
    for (Node n : new Node[] {group, m1, m2, outside}) {
      ids.set(n, n);
    }
    parents.set(m1, group);
    parents.set(m2, group);
    groups.setBool(group, true);
    fixed.setBool(group, true);
    env.addDataProvider(HierarchyKeys.NODE_ID, ids);
    env.addDataProvider(HierarchyKeys.PARENT_NODE_ID, parents);
    env.addDataProvider(HierarchyKeys.GROUP_NODE, groups);
    env.addDataProvider(FixedGroupingFeature.FIXED_GROUP_KEY, fixed);

    LayoutConstants layouter = new LayoutConstants();
    new OrganicStage().configure(layouter);
    new FixedGroupingFeature().configure(layouter);
    layouter.doLayout(env);

    // The members and the group keep their x centres exactly, while the outside node must end more
    // than 1e-3 away from 400, so the layout did move nodes.
    assertEquals(-50, env.getCenterX(m1), 1e-9);
    assertEquals(50, env.getCenterX(m2), 1e-9);
    assertEquals(0, env.getCenterX(group), 1e-9);
    assertNotEquals(400, env.getCenterX(outside), 1e-3);
  }

  @Test
  void aFixedGroupInARowKeepsItsMembersEvenOnItsCentre() {
    Environment env = new Environment();
    Node group = env.createNode();
    env.setSize(group, 200, 120);
    env.setCenter(group, 0, 0);
    // m1 sits exactly on the group's centre, the case this test checks.
    Node m1 = node(env, 0, 0);
    Node m2 = node(env, 50, 0);
    env.createEdge(m1, node(env, 300, 0));
    GroupMap ids = new GroupMap();
    GroupMap parents = new GroupMap();
    GroupMap flags = new GroupMap();
    for (Node n : new Node[] {group, m1, m2}) {
      ids.set(n, n);
    }
    parents.set(m1, group);
    parents.set(m2, group);
    // One map flags the group both as a group node and as a fixed group.
    flags.setBool(group, true);
    env.addDataProvider(HierarchyKeys.NODE_ID, ids);
    env.addDataProvider(HierarchyKeys.PARENT_NODE_ID, parents);
    env.addDataProvider(HierarchyKeys.GROUP_NODE, flags);
    env.addDataProvider(FixedGroupingFeature.FIXED_GROUP_KEY, flags);

    // Stage and feature are passed to the constructor here, where the first test calls configure
    // on each one.
    new LayoutConstants(new OrganicStage(), new FixedGroupingFeature()).doLayout(env);

    assertEquals(0, env.getCenterX(m1), 1e-9);
    assertEquals(0, env.getCenterY(m1), 1e-9);
    assertEquals(50, env.getCenterX(m2), 1e-9);
    assertEquals(0, env.getCenterY(m2), 1e-9);
  }

  @Test
  void targetForcePullsNodesToTheTarget() {
    Environment env = new Environment();
    Node a = node(env, 1000, 1000);
    Node b = node(env, 1080, 1000);
    env.createEdge(a, b);
    MutableLayoutPoint target = new MutableLayoutPoint();
    target.set(0, 0, 0);
    LayoutConstants layouter = new LayoutConstants();
    new OrganicStage().configure(layouter);
    layouter.addForce(new TargetForce(target, 20, 60, 60));
    layouter.doLayout(env);
    // Both nodes start about 1414 from the origin (hypot of 1000 and 1000) and must end within 150
    // of the target there.
    assertTrue(Math.hypot(env.getCenterX(a), env.getCenterY(a)) < 150);
    assertTrue(Math.hypot(env.getCenterX(b), env.getCenterY(b)) < 150);
  }

  @Test
  void boundsForceKeepsNodesInside() {
    Environment env = new Environment();
    Node[] nodes = new Node[9];
    for (int i = 0; i < nodes.length; i++) {
      // A 3 by 3 grid spaced 20 apart, from (180, 180) to (220, 220), around the middle of the 400
      // square.
      nodes[i] = node(env, 180 + 20 * (i % 3), 180 + 20 * (i / 3));
    }
    LayoutConstants layouter = new LayoutConstants();
    new OrganicStage().configure(layouter);
    layouter.addForce(new BoundsForce(0, 0, 400, 400, 50));
    layouter.doLayout(env);
    for (Node n : nodes) {
      // Each centre must lie strictly between 0 and 400 on both axes.
      assertTrue(env.getCenterX(n) > 0 && env.getCenterX(n) < 400, "x " + env.getCenterX(n));
      assertTrue(env.getCenterY(n) > 0 && env.getCenterY(n) < 400, "y " + env.getCenterY(n));
    }
  }

  @Test
  void coolDownLowersTheHeatAndRemovesItsData() {
    Environment env = new Environment();
    Node a = node(env, 0, 0);
    env.createEdge(a, node(env, 300, 0));
    LayoutConstants layouter = new LayoutConstants();
    new OrganicStage().configure(layouter);
    new CoolDownFeature(0.05).configure(layouter);
    double[] heat = new double[2];
    // The heat of a is read once in a start step and again in a cleanup step, so the two values
    // bracket every iteration.
    layouter.addStartStep((state, v) -> heat[0] = v.getInteraction(a).getHeat());
    layouter.addCleanupStep((state, v) -> heat[1] = v.getInteraction(a).getHeat());
    layouter.doLayout(env);
    // The expected heat shrinks by 0.95 per iteration, which is 1 minus the 0.05 given to
    // CoolDownFeature; after 10 iterations it is about 0.599 of the start.
    assertEquals(heat[0] * Math.pow(0.95, layouter.getIterations()), heat[1], 1e-9);
    // After the layout the feature's data provider has been removed from the environment.
    assertNull(env.getDataProvider(CoolDownFeature.COOL_DOWN_KEY));
  }

  @Test
  void integratorTracesMiddleProgressExactlyAndHighProgressOverTheGrid() {
    Environment env = new Environment();
    Node a = node(env, 0, 0);
    env.createEdge(a, node(env, 100, 0));
    int[] traced = new int[1];
    // The wrapped RepulsionForce counts how often the integrator calls into it.
    Integrator integrator = new Integrator(new RepulsionForce() {
      public LayoutPoint computeForce(Interaction node, PathState state, MutableLayoutPoint out) {
        traced[0]++;
        return super.computeForce(node, state, out);
      }
    });
    LayoutConstants layouter = new LayoutConstants();
    // Only NodeGridFeature is configured here, with no OrganicStage.
    new NodeGridFeature().configure(layouter);
    List<Integer> calls = new ArrayList<>();
    layouter.addStartStep((state, v) -> {
      for (double progress : new double[] {0.6, 0.9}) {
        state.setProgress(progress);
        integrator.computeForce(v.getInteraction(a), state, new MutableLayoutPoint());
        calls.add(traced[0]);
      }
    });
    layouter.doLayout(env);
    // The count is 1 after both calls, so the wrapped force ran at progress 0.6 but was not called
    // again at 0.9.
    assertEquals(List.of(1, 1), calls);
  }

  @Test
  void releasingAStateKeepsTheSharedMainContext() {
    LayoutConstants layouter = new LayoutConstants();
    GraphState graph = new GraphState(new Environment(), layouter);
    PathState running = new PathState(graph, layouter);
    // A second PathState, made with other flags, is released at once; the running state's primary
    // context must still be RoutingContext.main.
    new PathState(graph, layouter, true, false).release();
    assertSame(running.getPrimary(), RoutingContext.main.get());
  }

  @Test
  void edgeRepulsionPushesANodeAwayFromAnEdge() {
    Environment env = new Environment();
    env.createEdge(node(env, 0, 0), node(env, 100, 0));
    Node c = node(env, 50, 20);
    LayoutConstants layouter = new LayoutConstants();
    GraphState graph = new GraphState(env, layouter);
    PathState state = new PathState(graph, layouter);
    // The edge lies on the x axis from 0 to 100 and c sits 20 above its midpoint.
    LayoutPoint f = new EdgeRepulsionForce().computeForce(graph.getInteraction(c), state, new MutableLayoutPoint());
    // By symmetry about the midpoint the x part is zero, and the y part points away from the edge.
    assertEquals(0, f.getX(), 1e-9);
    assertTrue(f.getY() > 0);
  }

  @Test
  void alternateExponentActsBetweenNodesOfDifferentGroups() {
    Environment env = new Environment();
    Node a = node(env, 0, 0);
    Node b = node(env, 160, 0);
    Node group = node(env, 500, 500);
    env.createEdge(a, b);
    LayoutConstants layouter = new LayoutConstants();
    GraphState graph = new GraphState(env, layouter);
    // Giving b the group node's interaction as parent puts a and b under different parents, the
    // case the alternate exponent is meant for.
    graph.getInteraction(b).setParent(graph.getInteraction(group));
    OrganicStage.SpringForce spring = new OrganicStage.SpringForce();
    spring.setAlternateExponent(3);
    LayoutPoint f = spring.computeForce(graph.getInteraction(a), new PathState(graph, layouter), new MutableLayoutPoint());
    // length 160 over spring length 80 is 2, so the cubed pull is 8
    assertEquals(8, f.getX(), 1e-9);
  }

  @Test
  void adaptiveAndSmoothTerminationStopOnceTheLayoutSettles() {
    // Both checks run the same scenario, each on a new graph and layouter.
    ConvergenceCheck[] checks = {new AdaptiveTermination(), new SmoothTermination()};
    for (ConvergenceCheck check : checks) {
      Environment env = new Environment();
      Node first = node(env, 0, 0);
      Node last = first;
      for (int i = 1; i < 6; i++) {
        // Six nodes form a chain 10 apart in x, zigzagging between y 0 and y 5.
        Node n = node(env, 10 * i, 5 * (i % 2));
        env.createEdge(last, n);
        last = n;
      }
      LayoutConstants layouter = new LayoutConstants();
      new OrganicStage().configure(layouter);
      layouter.setConvergenceCheck(check);
      // The limit is high, so a run that stops well before 5000 iterations shows the check ended
      // it.
      layouter.setMaxIterations(5000);
      double[] motion = new double[1];
      layouter.addCleanupStep((state, v) -> motion[0] = v.getMaxMotion());
      layouter.doLayout(env);
      assertTrue(layouter.getIterations() > 1 && layouter.getIterations() < 5000, "iterations " + layouter.getIterations());
      // The largest motion in the last step must be below 0.02, so the layout had settled when it
      // stopped.
      assertTrue(motion[0] < 0.02, "still moving " + motion[0]);
    }
  }
}
