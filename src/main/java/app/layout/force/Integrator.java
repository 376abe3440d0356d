package app.layout.force;

import app.graph.EdgeLabelData;
import app.graph.Node2;
import app.layout.force.cell.Cell;
import app.layout.force.cell.Contact;
import app.layout.force.cell.NodeGrid;

import java.util.List;

/**
 * Force that adds repulsion from grid cells and their member nodes to a displacement. It picks one of three
 * stages on every call, based on the progress of the run.
 */
class Integrator implements Force {


  private ScatterStage fullStage;

  private ScatterStage nearStage;

  private ScatterStage delegateStage;

  private ScatterStage activeStage;

  private int exponent;

  private double preferredLength;

  private RepulsionForce exactForce;

  private double lowThreshold;

  private double highThreshold;

  public Integrator() {
    this(new RepulsionForce());
  }

  public Integrator(RepulsionForce exactForce) {
    this.nearStage = new NearStage();
    this.delegateStage = new DelegateStage();
    this.fullStage = new FullStage();
    this.exponent = 2;
    this.lowThreshold = .5;
    this.highThreshold = .8;
    this.exactForce = exactForce;
  }

  /**
   * The chosen stage and the preferred length are kept in fields before tracing, so one instance
   * must not serve overlapping calls. The displacement passed in is added to and returned.
   */
  public LayoutPoint computeForce(Interaction interaction, PathState path, MutableLayoutPoint displacement) {
    chooseStage(path);
    this.preferredLength = path.getPreferredEdgeLength();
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

  public int getExponent() {
    return exponent;
  }

  public void setExponent(int exponent) {
    this.exponent = exponent;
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
    void addCellMembers(Interaction interaction, MutableLayoutPoint displacement, Cell cell, LayoutPoint q) {
      EdgeLabelData members = new EdgeLabelData(cell.getMembers().getNodes());
      members.remove(interaction.getNode());
      addEach(interaction, displacement, members, q);
    }

    void addEach(Interaction interaction, MutableLayoutPoint displacement, List members, LayoutPoint q) {
      for (int i = 0; i < members.size(); i++) {
        addNode(interaction, displacement, q, toInteraction((Node2) members.get(i)));
      }
    }

    void addNode(Interaction interaction, MutableLayoutPoint displacement, LayoutPoint q, Interaction other) {
      if (other.isFixed()) {
        return;
      }
      LayoutPoint p = other.getPoint();
      applyForce(q.getX() - p.getX(), q.getY() - p.getY(), q.getZ() - p.getZ(), other.getRadius(), 1, interaction,
        displacement);
    }

    /**
     * The kernel is fed distance over the surface gap. The gap is floored at 0.001, so touching or
     * overlapping radii give a large finite ratio. Example: dist 10, radii sum 4, preferred length 3
     * gives gap 6 and d 0.5. Coincident points are skipped because they have no direction. count
     * scales the kernel result.
     */
    void applyForce(double dx, double dy, double dz, double radius, int count, Interaction interaction, MutableLayoutPoint displacement) {
      double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
      if (dist == 0) {
        return;
      }
      double radii = interaction.getRadius() + radius;
      double gap = Math.max((dist - radii), 0.001);
      double d = preferredLength / gap;
      double kForce = count * Powers.pow(d, exponent);
      double scale = kForce / dist;
      displacement.add(dx * scale, dy * scale, dz * scale);
    }

    void addAdjacentCells(Interaction interaction, MutableLayoutPoint displacement, NodeGrid grid, Cell cell, LayoutPoint q) {
      List cells = grid.adjacentCells(cell);
      for (int i = 0; i < cells.size(); i++) {
        addCellMembers(interaction, displacement, ((Contact) cells.get(i)).getCell(), q);
      }
    }

    void addDistantCellMembers(Interaction interaction, MutableLayoutPoint displacement, NodeGrid grid, Cell cell, LayoutPoint q) {
      List cells = grid.distantCells(cell);
      for (int i = 0; i < cells.size(); i++) {
        Cell child = ((Contact) cells.get(i)).getCell();
        addCellMembers(interaction, displacement, child, q);
      }
    }

    void addDistantCells(Interaction interaction, MutableLayoutPoint displacement, NodeGrid grid, Cell cell, LayoutPoint q) {
      List cells = grid.distantCells(cell);
      for (int i = 0; i < cells.size(); i++) {
        Contact other = (Contact) cells.get(i);
        // A cell whose load exceeds its capacity is expanded into its members. Otherwise its
        // aggregate centre and count are used.
        boolean crowded = other.getLoad() > other.getCapacity();
        if (crowded) {
          addCellMembers(interaction, displacement, other.getCell(), q);
        } else {
          addAggregate(interaction, displacement, other, q);
        }
      }
    }

    /**
     * Empty cells add nothing. The count scales the force, so one aggregate stands in for that
     * many members.
     */
    private void addAggregate(Interaction interaction, MutableLayoutPoint displacement, Contact cell, LayoutPoint q) {
      if (cell.getCount() == 0) {
        return;
      }
      applyForce(q.getX() - cell.getCenterX(), q.getY() - cell.getCenterY(), q.getZ() - cell.getCenterZ(),
        15, cell.getCount(), interaction, displacement);
    }

    // Applies the aggregated pull of every grid cell except the one holding the point.
    void addAggregatesExcept(Interaction interaction, MutableLayoutPoint displacement, NodeGrid grid, Cell cell, LayoutPoint q) {
      Cell[][] cells = grid.cells();
      for (int i = 0; i < cells.length; i++) {
        Cell[] row = cells[i];
        for (int j = 0; j < row.length; j++) {
          Contact other = (Contact) row[j];
          // This is a reference comparison, so only the exact cell holding the point is skipped.
          if (other == cell) {
            continue;
          }
          addAggregate(interaction, displacement, other, q);
        }
      }
    }

    Interaction toInteraction(Node2 node) {
      return currentVertex.findInteraction(node);
    }

  }


  private class DelegateStage extends ScatterStage {

    protected void scatter(Interaction interaction, PathState path, MutableLayoutPoint displacement) {
      exactForce.computeForce(interaction, path, displacement);
    }

  }


  private class FullStage extends ScatterStage {
    /**
     * The members of the point's own cell come first, then those of adjacent cells, then distant
     * cells, either expanded or aggregated.
     */
    protected void scatter(Interaction interaction, PathState path, MutableLayoutPoint displacement) {
      LayoutPoint q = interaction.getPoint();
      Vertex v = path.getVertex();
      NodeGrid grid = NodeGridFeature.getNodeGrid(v);
      Cell cell = grid.cellAt(q.getX(), q.getY());
      addCellMembers(interaction, displacement, cell, q);
      addAdjacentCells(interaction, displacement, grid, cell, q);
      addDistantCells(interaction, displacement, grid, cell, q);
    }

  }


  private class NearStage extends ScatterStage {

    /**
     * Members of the point's own cell act exactly, and every other cell acts only through its
     * aggregate.
     */
    protected void scatter(Interaction interaction, PathState path, MutableLayoutPoint displacement) {
      LayoutPoint q = interaction.getPoint();
      Vertex v = path.getVertex();
      NodeGrid grid = NodeGridFeature.getNodeGrid(v);
      Cell cell = grid.cellAt(q.getX(), q.getY());
      addCellMembers(interaction, displacement, cell, q);
      addAggregatesExcept(interaction, displacement, grid, cell, q);
    }

  }

}
