package app.layout.force;

import app.geometry.Environment;
import app.graph.EdgeIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The organic (force-directed) layouter. A configuration ({@link OrganicStage},
 * {@link DefaultOrganicStage}) and features configure it with steps and forces; {@link #doLayout}
 * then moves every node by the sum of its forces, round after round, until the convergence check
 * says so or the iteration limit is reached, and writes the node centres back.
 * <p>
 * A node moves by the sum of its forces times its heat, which starts at a tenth of the preferred
 * edge length; fixed nodes do not move, and a node's inertia lowers its moves.</p>
 */
public class LayoutConstants {

  /** initial heat of a node, as a share of the preferred edge length */
  static final double HEAT = 0.1;

  private final List<Translator> setupSteps = new ArrayList<>();

  private final List<Translator> startSteps = new ArrayList<>();

  private final List<Translator> iterationSteps = new ArrayList<>();

  private final List<Translator> cleanupSteps = new ArrayList<>();

  private final List<Force> forces = new ArrayList<>();

  private final Map<Class, LayoutFeature> features = new HashMap<>();

  private ConvergenceCheck convergenceCheck;

  private boolean edgeRouting = true;

  private final double preferredEdgeLength = 80;

  private final double minimalNodeDistance = 20;

  private int maxIterations = 1000;

  private int iterations;

  private Vertex vertex;

  /**
   * A layouter configured by the given configuration and features, in this order. Example:
   * {@code new LayoutConstants(new OrganicStage()).doLayout(graph)}.
   */
  public LayoutConstants(LayoutFeature... parts) {
    for (LayoutFeature part : parts) {
      part.configure(this);
    }
  }

  public void addSetupStep(Translator s) {
    setupSteps.add(s);
  }

  public void addStartStep(Translator s) {
    startSteps.add(s);
  }

  public void addIterationStep(Translator s) {
    iterationSteps.add(s);
  }

  public void addCleanupStep(Translator s) {
    cleanupSteps.add(s);
  }

  public void addForce(Force f) {
    forces.add(f);
  }

  void putFeature(LayoutFeature f) {
    features.put(f.getClass(), f);
  }

  LayoutFeature getFeature(Class k) {
    return features.get(k);
  }

  /**
   * When set (the default), the edges are made straight after the layout.
   */
  public void setEdgeRouting(boolean b) {
    this.edgeRouting = b;
  }

  /**
   * The rule that ends the iteration; without one a {@link TerminationPolicy} is used.
   */
  public void setConvergenceCheck(ConvergenceCheck check) {
    this.convergenceCheck = check;
  }

  /**
   * The state of the current run, or null outside a run.
   */
  public Vertex getVertex() {
    return vertex;
  }

  /**
   * The preferred edge length, 80.
   */
  public double getPreferredEdgeLength() {
    return preferredEdgeLength;
  }

  /**
   * The minimal node distance, 20.
   */
  public double getMinimalNodeDistance() {
    return minimalNodeDistance;
  }

  /**
   * The largest number of iterations of a run (default 1000).
   */
  public void setMaxIterations(int n) {
    this.maxIterations = n;
  }

  /**
   * The iterations done so far in the current or last run.
   */
  public int getIterations() {
    return iterations;
  }

  /**
   * Lays out the graph organically: builds the state from the node centres and sizes, runs the
   * setup and start steps, then each round moves every node by its forces and runs the iteration
   * steps, and at the end runs the cleanup steps and writes the centres back.
   */
  public void doLayout(Environment env) {
    ConvergenceCheck check = convergenceCheck != null ? convergenceCheck : new TerminationPolicy();
    GraphState graph = new GraphState(env, this);
    PathState state = new PathState(graph, this);
    this.vertex = graph;
    this.iterations = 0;
    try {
      runSteps(setupSteps, state, graph);
      runSteps(startSteps, state, graph);
      separateCoincident(graph, state);
      MutableLayoutPoint total = new MutableLayoutPoint();
      MutableLayoutPoint out = new MutableLayoutPoint();
      while (iterations < maxIterations && !check.isConverged(state)) {
        double sum = 0;
        double max = 0;
        for (NodeState node : graph.getNodeStates()) {
          if (node.isFixed()) {
            continue;
          }
          total.reset();
          for (Force f : forces) {
            out.reset();
            LayoutPoint p = f.computeForce(node, state, out);
            total.add(p.getX(), p.getY(), p.getZ());
          }
          node.setForce(total);
          total.scale(node.getHeat() * (1 - node.getInertia()));
          double length = total.getLength();
          if (length > 0) {
            node.applyDisplacement(total);
          }
          sum += length;
          max = Math.max(max, length);
        }
        int count = Math.max(1, graph.getCount());
        graph.setMotion(sum / count / preferredEdgeLength, max / preferredEdgeLength);
        iterations++;
        runSteps(iterationSteps, state, graph);
        state.setIterations(state.getIterations() + 1);
        state.setProgress(check.getProgress(state));
      }
      runSteps(cleanupSteps, state, graph);
      for (NodeState node : graph.getNodeStates()) {
        env.setCenter(node.getNode(), node.getPosX(), node.getPosY());
      }
      if (edgeRouting) {
        for (EdgeIterator it = env.edges(); it.ok(); it.next()) {
          env.getEdgeLayout(it.edge()).clearPoints();
        }
      }
    } finally {
      state.release();
      this.vertex = null;
    }
  }

  private static void runSteps(List<Translator> steps, PathState state, Vertex graph) {
    for (Translator step : steps) {
      step.translate(state, graph);
    }
  }

  /**
   * Nodes on the very spot of an earlier node feel no force that could part them, so each is
   * moved in a random direction by the minimal node distance, unless it is held. Likewise no force
   * leads off a line that holds all nodes, so then every node is moved so.
   */
  private void separateCoincident(GraphState graph, PathState state) {
    List<NodeState> seen = new ArrayList<>();
    for (NodeState node : graph.getNodeStates()) {
      for (NodeState other : seen) {
        if (movable(node) && node.getPoint().distanceTo(other.getPoint()) == 0) {
          double angle = state.getSampler().nextDouble(0, 2 * Math.PI);
          node.move(Math.cos(angle) * minimalNodeDistance, Math.sin(angle) * minimalNodeDistance, 0);
          break;
        }
      }
      seen.add(node);
    }
    if (seen.size() > 2 && onOneLine(seen)) {
      for (NodeState node : seen) {
        if (movable(node)) {
          double angle = state.getSampler().nextDouble(0, 2 * Math.PI);
          node.move(Math.cos(angle) * minimalNodeDistance, Math.sin(angle) * minimalNodeDistance, 0);
        }
      }
    }
  }

  /** Fixed nodes and the nodes that fixed groups hold (inertia 1) stay where they are. */
  private static boolean movable(NodeState node) {
    return !node.isFixed() && node.getInertia() < 1;
  }

  private static boolean onOneLine(List<NodeState> nodes) {
    LayoutPoint a = nodes.get(0).getPoint();
    LayoutPoint b = nodes.get(1).getPoint();
    for (NodeState node : nodes) {
      LayoutPoint p = node.getPoint();
      if (Math.abs((b.getX() - a.getX()) * (p.getY() - a.getY()) - (b.getY() - a.getY()) * (p.getX() - a.getX())) > 1e-9) {
        return false;
      }
    }
    return true;
  }

}
