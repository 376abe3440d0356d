package app.layout.force;

import app.graph.EdgeLabelData;
import app.graph.Node2;
import app.layout.force.cell.Cell;
import app.layout.force.cell.Contact;
import app.layout.force.cell.NodeGrid;

import java.util.List;

/**
 * Force that adds repulsion from grid cells and edges to a displacement. It picks one of three
 * stages on every call, based on the progress of the run.
 */
class Integrator implements Force {


  private ScatterStage fullStage;

  private ScatterStage nearStage;

  private ScatterStage delegateStage;

  private ScatterStage activeStage;

  private int maxDepth;

  private double distance;

  private RepulsionForce tracer;

  private double lowThreshold;

  private double highThreshold;

  public Integrator() {
    this(new RepulsionForce());
  }

  public Integrator(RepulsionForce tracer) {
    this.nearStage = new NearStage();
    this.delegateStage = new DelegateStage();
    this.fullStage = new FullStage();
    this.maxDepth = 2;
    this.lowThreshold = .5;
    this.highThreshold = .8;
    this.tracer = tracer;
  }

  /**
   * The chosen stage and the distance are kept in fields before tracing, so one instance must not
   * serve overlapping calls. The displacement passed in is added to and returned.
   */
  public LayoutPoint computeForce(Interaction interaction, PathState path, MutableLayoutPoint displacement) {
    chooseStage(path);
    this.distance = path.getPreferredEdgeLength();
    this.activeStage.trace(interaction, path, displacement);
    return displacement;
  }

  /**
   * A progress below lowThreshold picks nearStage, and one below highThreshold picks delegateStage.
   * With the defaults 0.5 and 0.8, a progress of 0.6 picks delegateStage. If low is set above high,
   * the middle branch is never taken.
   */
  private void chooseStage(PathState path) {
    if (path.getProgress() < this.lowThreshold) {
      this.activeStage = this.nearStage;
    } else if (path.getProgress() < this.highThreshold) {
      this.activeStage = this.delegateStage;
    } else {
      this.activeStage = this.fullStage;
    }
  }

  public int getMaxDepth() {
    return maxDepth;
  }

  public void setMaxDepth(int maxDepth) {
    this.maxDepth = maxDepth;
  }

  public double getHighThreshold() {
    return highThreshold;
  }

  public void setHighThreshold(double highThreshold) {
    this.highThreshold = highThreshold;
  }

  public double getLowThreshold() {
    return lowThreshold;
  }

  public void setLowThreshold(double lowThreshold) {
    this.lowThreshold = lowThreshold;
  }

  private abstract class ScatterStage {

    protected abstract void scatter(Interaction interaction, PathState path, MutableLayoutPoint displacement);
    
   
    protected Vertex currentVertex;

    /**
     * currentVertex must be set before scatter runs, because toInteraction reads it.
     */
    void trace(Interaction interaction, PathState path, MutableLayoutPoint displacement) {
      this.currentVertex = path.getVertex();
      scatter(interaction, path, displacement);
    }

    /**
     * The interaction's own node is taken out of the list built here, so the point does not act on
     * itself.
     */
    void sendToSegment(Interaction interaction, MutableLayoutPoint displacement, Cell cell, LayoutPoint q) {
      EdgeLabelData segment = new EdgeLabelData(cell.getMembers().getNodes());
      segment.remove(interaction.getNode());
      scatterEach(interaction, displacement, segment, q);
    }

    void scatterEach(Interaction interaction, MutableLayoutPoint displacement, List segment, LayoutPoint q) {
      for (int i = 0; i < segment.size(); i++) {
        applyLink(interaction, displacement, q, toInteraction((Node2) segment.get(i)));
      }
    }

    void applyLink(Interaction interaction, MutableLayoutPoint displacement, LayoutPoint q, Interaction link) {
      if (link.isFixed()) {
        return;
      }
      LayoutPoint p = link.getPoint();
      applyForce(q.getX() - p.getX(), q.getY() - p.getY(), q.getZ() - p.getZ(), link.getRadius(), 1, interaction,
        displacement);
    }

    /**
     * The kernel is fed distance over the surface gap. The gap is floored at 0.001, so touching or
     * overlapping radii give a large finite ratio. Example: dist 10, radii sum 4, distance 3 gives
     * gap 6 and d 0.5. Coincident points are skipped because they have no direction. packed scales
     * the kernel result.
     */
    void applyForce(double dx, double dy, double dz, double radius, int packed, Interaction interaction, MutableLayoutPoint displacement) {
      double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
      if (dist == 0) {
        return;
      }
      double texelDist = interaction.getRadius() + radius;
      double surfaceDist = Math.max((dist - texelDist), 0.001);
      double d = distance / surfaceDist;
      double kForce = packed * Powers.pow(d, maxDepth);
      double scale = kForce / dist;
      displacement.add(dx * scale, dy * scale, dz * scale);
    }

    void scatterAll(Interaction interaction, MutableLayoutPoint displacement, NodeGrid field, Cell cell, LayoutPoint q) {
      List segment = field.adjacentCells(cell);
      for (int i = 0; i < segment.size(); i++) {
        sendToSegment(interaction, displacement, ((Contact) segment.get(i)).getCell(), q);
      }
    }

    void scatterVia(Interaction interaction, MutableLayoutPoint displacement, NodeGrid field, Cell cell, LayoutPoint q) {
      List segment = field.distantCells(cell);
      for (int i = 0; i < segment.size(); i++) {
        Cell child = ((Contact) segment.get(i)).getCell();
        sendToSegment(interaction, displacement, child, q);
      }
    }

    void scatterAdjacent(Interaction interaction, MutableLayoutPoint displacement, NodeGrid field, Cell cell, LayoutPoint q) {
      List segment = field.distantCells(cell);
      for (int i = 0; i < segment.size(); i++) {
        Contact relation = (Contact) segment.get(i);
        // A cell whose load exceeds its capacity is expanded into its edges. Otherwise its
        // aggregate centre and count are used.
        boolean far = relation.getLoad() > relation.getCapacity();
        if (far) {
          sendToSegment(interaction, displacement, relation.getCell(), q);
        } else {
          scatterOne(interaction, displacement, relation, q);
        }
      }
    }

    /**
     * Empty cells add nothing. The count scales the force, so one aggregate stands in for that
     * many members.
     */
    private void scatterOne(Interaction interaction, MutableLayoutPoint displacement, Contact relation, LayoutPoint q) {
      if (relation.getCount() == 0) {
        return;
      }
      applyForce(q.getX() - relation.getCenterX(), q.getY() - relation.getCenterY(), q.getZ() - relation.getCenterZ(),
        15, relation.getCount(), interaction, displacement);
    }

    // Applies the aggregated pull of every grid cell except the one holding the point.
    void scatterAllExcept(Interaction interaction, MutableLayoutPoint displacement, NodeGrid field, Cell cell, LayoutPoint q) {
      Cell[][] cells = field.cells();
      for (int i = 0; i < cells.length; i++) {
        Cell[] row = cells[i];
        for (int j = 0; j < row.length; j++) {
          Contact relation = (Contact) row[j];
          // This is a reference comparison, so only the exact cell holding the point is skipped.
          if (relation == cell) {
            continue;
          }
          scatterOne(interaction, displacement, relation, q);
        }
      }
    }

    Interaction toInteraction(Node2 node) {
      return currentVertex.findInteraction(node);
    }

  }


  private class DelegateStage extends ScatterStage {

    protected void scatter(Interaction interaction, PathState path, MutableLayoutPoint displacement) {
      tracer.computeForce(interaction, path, displacement);
    }

  }


  private class FullStage extends ScatterStage {
    /**
     * The point's own cell edges come first, then the edges of linked cells, then neighbours,
     * either expanded or aggregated.
     */
    protected void scatter(Interaction interaction, PathState path, MutableLayoutPoint displacement) {
      LayoutPoint q = interaction.getPoint();
      Vertex v = path.getVertex();
      NodeGrid field = s.getNodeGrid(v);
      Cell cell = field.cellAt(q.getX(), q.getY());
      sendToSegment(interaction, displacement, cell, q);
      scatterAll(interaction, displacement, field, cell, q);
      scatterAdjacent(interaction, displacement, field, cell, q);
    }

  }


  private class NearStage extends ScatterStage {

    /**
     * Edges in the point's own cell act exactly, and every other cell acts only through its
     * aggregate.
     */
    protected void scatter(Interaction interaction, PathState path, MutableLayoutPoint displacement) {
      LayoutPoint q = interaction.getPoint();
      Vertex v = path.getVertex();
      NodeGrid field = s.getNodeGrid(v);
      Cell cell = field.cellAt(q.getX(), q.getY());
      sendToSegment(interaction, displacement, cell, q);
      scatterAllExcept(interaction, displacement, field, cell, q);
    }

  }

}
