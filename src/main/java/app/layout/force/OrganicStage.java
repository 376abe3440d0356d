/*
 * Lays out nodes with edge springs, node repulsion and two group forces: one pulls members towards
 * their group node, the other pulls each group node towards its members. ForceSet holds the
 * grouping and the descendant list that its steps and forces share. The start step builds that
 * state and sizes each group, the iteration step updates group radii from member positions, and
 * the cleanup step fits group boxes around their members and then releases the grouping. The group
 * forces and the iteration step do nothing until the start step has found a grouped graph.
 */
package app.layout.force;

import app.geometry.Environment;
import b.f.grouping.Grouping;
import app.graph.ChainNode;
import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.EdgeLabelData;
import app.graph.Node2;
import app.graph.NodeCursor;

/**
 * Spring embedder stage that combines edge spring forces and node repulsion with
 * forces that keep the members of group nodes close to their group node.
 */
public class OrganicStage extends Config {

  /**
   * Registers the steps of one shared ForceSet, so the start, iteration and cleanup steps and both
   * group forces all read the grouping state that the start step builds.
   */
  public void configure(LayoutConstants root) {
    super.configure(root);

    // Made on every call, so each configured stage gets its own grouping state.
    ForceSet forces = new ForceSet();

    //set up the grouping information and the initial group sizes
    root.addStartStep(forces.getGroupBoundsUpdater());

    //update the sizes of the group nodes
    root.addIterationStep(forces.getGroupSizeUpdater());

    //release the grouping at the end
    root.addCleanupStep(forces.createCleanupUpdater());

    // Both group forces are bounded with the same maximum displacement as the stage.
    double maxDisplacement = getMaximumDisplacement();

    //pull nodes towards their group node
    root.addForce(new BoundedForce(
      forces.getChainSpringForce(), BoundedForce.DEFAULT_MODE, 0, 200, maxDisplacement
    ));

    //pull group nodes towards their members
    root.addForce(new BoundedForce(
      forces.getGroupAttractionForce(), BoundedForce.DEFAULT_MODE, 0, 200, maxDisplacement
    ));
  }

  /**
   * Every spring edge uses its end nodes' parents and the stage's edge lengths, as computeForce
   * below shows.
   */
  Force createSpringForce() {
    return new SpringForce();
  }

  /**
   * The exponent set on this force is the one read and written by setRepulsionExponent and
   * getRepulsionExponent.
   */
  Force createRepulsionForce() {
    return new RepulsionForce();
  }

  /**
   * Sets the exponent of the repulsion forces.
   * The default value is <code>2</code>.
   * @param beta the exponent.
   */
  public void setRepulsionExponent(int beta) {
    ((RepulsionForce) repulsionStage.getForce()).setExponent(beta);
  }

  /**
   * Sets the exponent of the spring forces.
   * The default value is <code>1</code>.
   * @param alpha the exponent.
   */
  public void setSpringExponent(int alpha) {
    ((SpringForce) springStage.getForce()).setExponent(alpha);
  }

  /**
   * @see OrganicStage#setRepulsionExponent(int) OrganicStage.setRepulsionExponent(int)
   */
  public int getRepulsionExponent() {
    // The cast needs the repulsion stage's force to be a RepulsionForce, or a ClassCastException
    // is thrown; the spring accessors below need a SpringForce in the same way.
    return ((RepulsionForce) repulsionStage.getForce()).getExponent();
  }

  /**
   * @see OrganicStage#setSpringExponent(int) OrganicStage.setSpringExponent(int)
   */
  public int getSpringExponent() {
    return ((SpringForce) springStage.getForce()).getExponent();
  }

  /**
   * Pulls a node towards each neighbour along its edges, with a pull whose size grows with the
   * distance relative to the edge's spring length.
   */
  static final class SpringForce implements Force {
    private int exponent = 1;
    private int alternateExponent = 1;
    /**
     * Multiplies the spring length of edges whose end nodes have different parents; the default of
     * 1 leaves it unchanged.
     */
    private double factor = 1d;

    public int getExponent() {
      return exponent;
    }

    public void setExponent(int exponent) {
      this.exponent = exponent;
    }

    public int getAlternateExponent() {
      return alternateExponent;
    }

    public void setAlternateExponent(int alternateExponent) {
      this.alternateExponent = alternateExponent;
    }

    public double getFactor() {
      return factor;
    }

    public void setFactor(double factor) {
      this.factor = factor;
    }

    /**
     * Clears the accumulator first, so the result holds only this node's spring forces and no
     * forces from earlier calls.
     */
    public LayoutPoint computeForce(final Interaction center, PathState ctx, MutableLayoutPoint accumulator) {
      Node2 v = center.getNode();
      LayoutPoint point = center.getPosition();
      Interaction parent = center.getParent();

      //search for neighboured nodes
      accumulator.reset();
      edges:
      for (EdgeIterator it = v.edges(); it.ok(); it.next()) {
        Edge e = it.edge();
        Node2 w = e.opposite(v);
        // Self-loops give no force.
        if (w == v) {
          continue;
        }
        Vertex context = ctx.getVertex();
        Interaction wi = context.getInteraction(w);
        double springLength = context.getEdgeInfo(e).getLength();
        int exp = exponent;

        // A node and its own ancestor never share a parent, so the group and descendant check is
        // only needed in this branch.
        if (parent != wi.getParent()) {
          //the end nodes have different parents
          springLength *= factor;
          exp = alternateExponent;

          // Edges between a group node and any node inside it, at any depth, are skipped in both
          // directions by walking the parent chains.
          if (center.isGroupNode() || wi.isGroupNode()) {
            //no spring force between a group node and its descendants
            for (Interaction ancestor = wi.getParent(); ancestor != null; ancestor = ancestor.getParent()) {
              if (ancestor == center) {
                continue edges;
              }
            }
            for (Interaction ancestor = parent; ancestor != null; ancestor = ancestor.getParent()) {
              if (ancestor == wi) {
                continue edges;
              }
            }
          }
        }
        LayoutPoint p2 = wi.getPosition();
        double dx = p2.getX() - point.getX();
        double dy = p2.getY() - point.getY();
        double dz = p2.getZ() - point.getZ();

        final double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Nearly coincident nodes are skipped, which also keeps the division by l in the default
        // case from reaching zero.
        if (l < 0.001) {
          //force vector is too small
          continue;
        }

        // A zero spring length becomes 0.001 so the divisions below stay finite.
        springLength = springLength == 0d ? 0.001 : springLength;
        double force;
        // Each case gives a vector of size (l/springLength)^exp towards w; the first two only
        // avoid Powers.pow. Example: l 200, spring length 100, exponent 2 gives a force of size 4.
        switch (exp) {
          case 1:
            force = 1d / springLength;
            break;
          case 2:
            force = l / (springLength * springLength);
            break;
          default:
            force = Powers.pow(l / springLength, exp) / l;
            break;
        }
        accumulator.add(dx * force, dy * force, dz * force);
      }
      return accumulator;
    }
  }

  /**
   * Pushes a node away from every other node that is not fixed, with a push that grows as the gap
   * between their radii shrinks.
   */
  static final class RepulsionForce implements Force {
    private int exponent = 2;

    public int getExponent() {
      return exponent;
    }

    public void setExponent(int exponent) {
      this.exponent = exponent;
    }

    /**
     * Visits all nodes of the graph for each call, and adds to the accumulator without clearing it
     * first.
     */
    public LayoutPoint computeForce(final Interaction center, final PathState ctx, final MutableLayoutPoint accumulator) {
      final Node2 v = center.getNode();
      LayoutPoint point = center.getPosition();

      final Vertex store = ctx.getVertex();
      final double vw = center.getRadius();
      //accumulate repulsion forces from all other nodes
      others:
      for (NodeCursor nodes = store.getGraph().nodes(); nodes.ok(); nodes.next()) {
        final Node2 w = nodes.node();
        if (w == v) {
          continue;
        }
        final Interaction wi = store.getInteraction(w);
        // Fixed nodes add no push to others.
        if (wi.isFixed()) {
          continue;
        }

        //no repulsion between a group node and its descendants
        if (center.isGroupNode()) {
          for (Interaction ancestor = wi.getParent(); ancestor != null; ancestor = ancestor.getParent()) {
            if (ancestor == center) {
              continue others;
            }
          }
        }
        // The reverse case: no push from a group node on any node inside it.
        if (wi.isGroupNode()) {
          for (Interaction ancestor = center.getParent(); ancestor != null; ancestor = ancestor.getParent()) {
            if (ancestor == wi) {
              continue others;
            }
          }
        }

        LayoutPoint p2 = wi.getPosition();
        // The vector points from w to the centre node, so the force pushes the centre node away.
        double dx = point.getX() - p2.getX();
        double dy = point.getY() - p2.getY();
        double dz = point.getZ() - p2.getZ();
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Nodes at exactly the same position push each other with no force, since there is no
        // direction.
        if (l != 0) {
          //distance between the borders of both nodes, at least 0.001
          double gap = Math.max(l - (vw + wi.getRadius()), 0.001);
          // The preferred edge length sets the distance scale of the push.
          double length = ctx.getPreferredEdgeLength();

          double force;
          // Each case gives a size of (length/gap)^exponent. Example: length 100, radii 10 and 10,
          // distance 70 gives a gap of 50 and, with exponent 2, a size of 4; overlapping nodes
          // have a gap of 0.001 and get a very large push.
          switch (exponent) {
            case 1:
              force = length / (gap * l);
              break;
            case 2:
              force = length * length / (gap * gap * l);
              break;
            default:
              force = Powers.pow(length / gap, exponent) / l;
          }
          accumulator.add(dx * force, dy * force, dz * force);
        }
      }
      return accumulator;
    }

  }

  /**
   * groupGraph and descendants are written by the start step and read by the iteration step, the
   * group attraction force and the cleanup step; they are null when the graph has no grouping.
   */
  static final class ForceSet {
    Grouping groupGraph;
    EdgeLabelData descendants;

    Translator groupSizeUpdater;
    Translator groupBoundsUpdater;

    Force groupAttraction;

    Force chainSpring;

    public ForceSet() {
      this.groupSizeUpdater = new GroupSizeUpdater();
      this.groupBoundsUpdater = new GroupBoundsUpdater();

      this.groupAttraction = new GroupAttractionForce();
      this.chainSpring = new ChainSpringForce();
    }

    public Translator getGroupSizeUpdater() {
      return groupSizeUpdater;
    }

    public Translator getGroupBoundsUpdater() {
      return groupBoundsUpdater;
    }

    public Force getChainSpringForce() {
      return chainSpring;
    }

    public Force getGroupAttractionForce() {
      return groupAttraction;
    }

    /**
     * Resets groupGraph to null after disposing it, so a second cleanup call does nothing and the
     * size updater and attraction force stop working.
     */
    public Translator createCleanupUpdater() {
      return new Translator() {
        public void translate(PathState ctx, Vertex vertex) {
          if (groupGraph != null) {
            fitGroups(ctx, vertex);
            groupGraph.dispose();
            groupGraph = null;
          }
        }
      };
    }

    /**
     * Sets the box of each group, inner groups first, around the boxes of its members with half the
     * minimal node distance to spare; the driver then writes the centre. Fixed and empty groups keep
     * their box.
     */
    void fitGroups(PathState ctx, Vertex vertex) {
      Environment store = vertex.getGraph();
      double inset = ctx.getMinimalNodeDistance() * .5d;
      for (ChainNode m = descendants.lastCell(); m != null; m = m.previous()) {
        Node2 group = (Node2) m.getInfo();
        Interaction groupInfo = vertex.getInteraction(group);
        EdgeLabelData members = groupGraph.getChildren(group);
        if (!groupGraph.isGroupNode(group) || groupInfo.isFixed() || members.size() == 0) {
          continue;
        }
        double minx = Double.MAX_VALUE;
        double miny = Double.MAX_VALUE;
        double maxx = -Double.MAX_VALUE;
        double maxy = -Double.MAX_VALUE;
        for (ChainNode it = members.firstCell(); it != null; it = it.succ()) {
          Node2 member = (Node2) it.getInfo();
          Interaction node = vertex.getInteraction(member);
          // The fitted box uses each member's box size from the graph, not its radius, and only
          // the x and y axes.
          double w = store.getBox(member).getWidth() / 2d;
          double h = store.getBox(member).getHeight() / 2d;
          minx = Math.min(minx, node.getPosX() - w);
          maxx = Math.max(maxx, node.getPosX() + w);
          miny = Math.min(miny, node.getPosY() - h);
          maxy = Math.max(maxy, node.getPosY() + h);
        }
        groupInfo.setX((minx + maxx) / 2d);
        groupInfo.setY((miny + maxy) / 2d);
        // Example: members spanning x 0 to 100 and y 0 to 40 with a minimal node distance of 20
        // give an inset of 10, a centre of (50, 20) and a size of 120 by 60.
        store.setSize(group, maxx - minx + 2 * inset, maxy - miny + 2 * inset);
      }
    }

    /**
     * Runs once for each iteration and moves each group radius towards the size of its members'
     * current bounding cube.
     */
    final class GroupSizeUpdater implements Translator {
      public void translate(PathState ctx, Vertex vertex) {
        Grouping grouping = groupGraph;
        if (grouping == null) {
          return;
        }
        // Walks the descendant list from its end, in the same order as the start step and
        // fitGroups.
        for (ChainNode m = descendants.lastCell(); m != null; m = m.previous()) {
          Node2 group = (Node2) m.getInfo();
          if (!grouping.isGroupNode(group)) {
            continue;
          }
          Interaction groupInteraction = vertex.getInteraction(group);
          if (groupInteraction.isFixed()) {
            continue;
          }
          EdgeLabelData members = grouping.getChildren(group);

          //bounding box of the members

          double minx = Double.MAX_VALUE;
          double miny = Double.MAX_VALUE;
          double minz = Double.MAX_VALUE;

          double maxx = -Double.MAX_VALUE;
          double maxy = -Double.MAX_VALUE;
          double maxz = -Double.MAX_VALUE;

          for (ChainNode it = members.firstCell(); it != null; it = it.succ()) {
            Interaction node = vertex.getInteraction((Node2) it.getInfo());
            double x = node.getPosX();
            double y = node.getPosY();
            double z = node.getPosZ();
            double border = node.getRadius();

            minx = Math.min(minx, x - border);
            maxx = Math.max(maxx, x + border);

            miny = Math.min(miny, y - border);
            maxy = Math.max(maxy, y + border);

            minz = Math.min(minz, z - border);
            maxz = Math.max(maxz, z + border);
          }

          double width = (maxx - minx) / 2d;
          double height = (maxy - miny) / 2d;
          double depth = (maxz - minz) / 2d;

          // The target is half the largest extent, at least 50. A group with no members gets
          // negative infinity here, so its target is 50.
          width = Math.max(50.0d, Math.max(Math.max(width, height), depth));

          //blend the current radius with the new one
          Interaction groupInfo = vertex.getNodeInfo(group);
          // Example: a current radius of 100 and a target of 200 give 40 + 120 = 160, so the
          // radius changes step by step over the iterations.
          groupInfo.setRadius(groupInfo.getRadius() * 0.4d + width * 0.6d);
        }
      }
    }

    /**
     * Builds the grouping for this run, marks the group nodes, links each node to its parent's
     * interaction and sets the first radius and the preferred radius of each group.
     */
    final class GroupBoundsUpdater implements Translator {
      public void translate(PathState ctx, Vertex vertex) {
        // Cleared first so a graph without grouping leaves no state from an earlier run.
        groupGraph = null;
        descendants = null;
        Environment store = vertex.getGraph();
        if (!Grouping.isGroupingGraph(store)) {
          return;
        }
        Grouping grouping = new Grouping(store);
        groupGraph = grouping;
        for (NodeCursor nodes = store.nodes(); nodes.ok(); nodes.next()) {

          Node2 v = nodes.node();
          Interaction vi = vertex.getNodeInfo(v);

          if (grouping.isGroupNode(v)) {
            vi.setGroupNode(true);
          }
          // Nodes directly under the root get no parent here.
          if (grouping.getParent(v) != grouping.getRoot()) {
            vi.setParent(vertex.getInteraction(grouping.getParent(v)));
          }
        }
        descendants = grouping.getDescendants(grouping.getRoot());

        // Example: a minimal node distance of 20 and a preferred edge length of 80 give 10 + 40 =
        // 50.
        double midDistance = ctx.getMinimalNodeDistance() * 0.5d + ctx.getPreferredEdgeLength() * 0.5d;
        for (ChainNode m = descendants.lastCell(); m != null; m = m.previous()) {
          Node2 group = (Node2) m.getInfo();
          if (!grouping.isGroupNode(group)) {
            continue;
          }
          Interaction groupInteraction = vertex.getInteraction(group);
          if (groupInteraction.isFixed()) {
            continue;
          }
          EdgeLabelData members = grouping.getChildren(group);

          //bounding box of the members

          double minx = Double.MAX_VALUE;
          double miny = Double.MAX_VALUE;
          double minz = Double.MAX_VALUE;

          double maxx = -Double.MAX_VALUE;
          double maxy = -Double.MAX_VALUE;
          double maxz = -Double.MAX_VALUE;

          double edgeStats = 0.0d;

          for (ChainNode it = members.firstCell(); it != null; it = it.succ()) {
            Interaction node = vertex.getInteraction((Node2) it.getInfo());
            double sq = node.getRadius();

            edgeStats += sq * sq * 3d;

            double x = node.getPosX();
            double y = node.getPosY();
            double z = node.getPosZ();
            double border = node.getRadius();

            minx = Math.min(minx, x - border);
            maxx = Math.max(maxx, x + border);

            miny = Math.min(miny, y - border);
            maxy = Math.max(maxy, y + border);

            minz = Math.min(minz, z - border);
            maxz = Math.max(maxz, z + border);
          }
          // Example: 4 members of radius 10 with midDistance 50 give sqrt(1200/5)+45 = 60.49. Then
          // l = 60.49+50 = 110.49, and after the 0.9 below, 99.44. A group with no members ends with
          // 0.9*midDistance.
          edgeStats = Math.sqrt(edgeStats / (members.size() + 1)) + midDistance * .9d;

          // Equal to half of edgeStats times the square root of the member count, plus
          // midDistance.
          double l = Math.sqrt(edgeStats * edgeStats * members.size()) * .5d + midDistance;

          double width = (maxx - minx) / 2d;
          double height = (maxy - miny) / 2d;
          double depth = (maxz - minz) / 2d;

          l *= .9d;
          Interaction groupInfo = vertex.getNodeInfo(group);
          groupInfo.setPreferredRadius(l);
          // The first radius comes from the members' extent, at least 50, while the preferred
          // radius above comes from their radii and count.
          groupInfo.setRadius(Math.max(50.0d, Math.max(Math.max(width, height), depth)));
        }
      }
    }

    /**
     * Pulls a member towards its parent group node once it is more than half the group's base
     * radius away from it; fixed groups pull nothing.
     */
    static final class ChainSpringForce implements Force {
      public LayoutPoint computeForce(Interaction member, PathState ctx, MutableLayoutPoint force) {
        Interaction group = member.getParent();
        if (group == null || group.isFixed()) {
          return force;
        }
        LayoutPoint point = member.getPosition();
        LayoutPoint groupPoint = group.getPosition();
        double dx = groupPoint.getX() - point.getX();
        double dy = groupPoint.getY() - point.getY();
        double dz = groupPoint.getZ() - point.getZ();

        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Only the distance beyond half the base radius stretches the spring, so members inside
        // that circle get no force.
        double springLength = l - (group.getBaseRadius() * .5d);
        if (springLength < 0.001) {
          return force;
        }

        double minimalLength = group.getBaseRadius() * .5d;
        int exponent = 1;
        minimalLength = minimalLength == 0d ? 0.001 : minimalLength;

        double length = minimalLength;

        double factor;

        // The exponent is always 1, so only the first case runs. The force then has size
        // springLength/length. Example: base radius 100 and distance 80 give 30/50 = 0.6 towards
        // the group.
        switch (exponent) {
          case 1:
            factor = springLength / (length * l);
            break;
          case 2:
            factor = (springLength * springLength) / (length * length * l);
            break;
          default:
            factor = Powers.pow(springLength / length, exponent) / l;
        }

        //scale with size

        double radius = group.getRadius();
        double baseRadius = group.getBaseRadius();
        // Groups that have grown beyond their base radius pull harder. Example: radius 400 and
        // base radius 100 double the force.
        if (radius > baseRadius) {
          factor *= Math.sqrt(radius / baseRadius);
        }

        force.set(factor * dx, factor * dy, factor * dz);
        return force;
      }
    }

    /**
     * Pulls a group node towards each of its direct members and adds this to the force without
     * clearing it.
     */
    final class GroupAttractionForce implements Force {

      public LayoutPoint computeForce(Interaction group, PathState ctx, MutableLayoutPoint force) {
        Grouping grouping = groupGraph;
        Node2 v = group.getNode();
        // Only works while the start step's grouping is in place, and only for group nodes.
        if (grouping == null || !grouping.isGroupNode(v)) {
          return force;
        }

        LayoutPoint point = group.getPosition();
        Vertex store = ctx.getVertex();
        double r = group.getRadius();

        Interaction memberInfo;
        LayoutPoint memberPoint;
        double dx, dy, dz, l;
        for (ChainNode chainNode = grouping.getChildren(v).firstCell(); chainNode != null; chainNode = chainNode.succ()) {
          Node2 member = (Node2) chainNode.getInfo();
          memberInfo = store.getInteraction(member);
          memberPoint = memberInfo.getPosition();
          dx = memberPoint.getX() - point.getX();
          dy = memberPoint.getY() - point.getY();
          dz = memberPoint.getZ() - point.getZ();
          l = Math.sqrt(dx * dx + dy * dy + dz * dz);
          if (l < 0.001) {
            continue;
          }

          int exponent = 1;
          // A zero radius becomes 0.001 to keep the division finite.
          r = r == 0d ? 0.001 : r;

          double factor;

          // The exponent is always 1, so each member adds its offset divided by the radius.
          // Example: radius 50 and a member 100 away add a force of size 2.
          switch (exponent) {
            case 1:
              factor = 1d / r;
              break;
            case 2:
              factor = l / (r * r);
              break;
            default:
              factor = Powers.pow(l / r, exponent) / l;
          }

          force.add(dx * factor, dy * factor, dz * factor);
        }
        return force;
      }
    }
  }

}
