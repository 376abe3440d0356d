/*
 * Adds up a force on the interaction's node from every out-edge of every other node in the current
 * vertex's scene. Each edge's pull is scaled by the edge's length and the node's radius. For each
 * edge segment from source to target, the node's offset from the source is split into a part along
 * the segment and a part normal to it. Closed-form parallel and normal terms are then summed into
 * one vector. When limited is true, only edges whose 2D segment crosses a square around the node
 * are counted. The sum is written into result.
 */
package app.layout.force;

import app.graph.Edge;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.shapes.Intersections;

/**
 * Repels the node from the out-edges of all other nodes. The node itself and edges ending at it are
 * skipped.
 */
public class EdgeRepulsionForce implements Force
{
  private double strength = 50;
  private boolean limited = false;

  public boolean isLimited(){
    return limited;
  }

  public void setLimited(boolean limited){
    this.limited = limited;
  }

  public double getStrength(){
    return strength;
  }

  public void setStrength(double strength){
    this.strength = strength;
  }

  public LayoutPoint computeForce(Interaction ri, PathState ctx, MutableLayoutPoint result){
    Node2 self = ri.getNode();
    Vertex g = ctx.getVertex();

    LayoutPoint thisPoint = ri.getPoint();
    double px = thisPoint.getX();
    double py = thisPoint.getY();
    double pz = thisPoint.getZ();

    // limit the consideration of edges to an area around the node
    double rad = strength * 5.0;
    // The square reaches rad on each side of the node, so with strength 50 it is 500 units wide;
    // it is only tested when limited is true.
    double x1 = px - rad;
    double y1 = py - rad;
    double wh = 2.0 * rad;

    double dx = 0;
    double dy = 0;
    double dz = 0;

    for(NodeCursor nc = g.getScene().nodes();nc.ok();nc.next()){
      Node2 other = nc.node();
      // A node with no out-edges contributes nothing. The node itself is skipped here, so its own
      // out-edges are never visited.
      if(self == other || other.firstOutEdge() == null) continue;

      LayoutPoint op = g.getInteraction(other).getPoint();

      double ux = op.getX();
      double vx = px - ux;
      double uy = op.getY();
      double vy = py - uy;
      double uz = op.getZ();
      double vz = pz - uz;

      // mup is the inverse distance from the edge's source to this node. The distance is floored
      // at 0.001, so coinciding points give 1000 rather than a division by zero.
      double mup = 1.0 / Math.max(Math.sqrt(vx * vx + vy * vy + vz * vz), 0.001);

      for(Edge e = other.firstOutEdge();e != null;e = e.nextOutEdge()){
        if(self == e.target()) continue;

        double delta = g.getEdgeInfo(e).getLength();
        // dd is the hypotenuse of (strength + radius) and the edge length; for example, strength
        // 50, radius 10 and length 80 give 100.
        double dd = strength + ri.getRadius();
        dd = Math.sqrt(dd * dd + delta * delta);

        // determine whether the edge is visible in the area
        LayoutPoint tp = g.getInteraction(e.target()).getPoint();
        if(limited &&
                !Intersections.rectangleIntersectsLine(x1, y1, x1 + wh, y1 + wh,
                        ux, uy, tp.getX(), tp.getY())) continue;


        double wx = tp.getX() - ux;
        double wy = tp.getY() - uy;
        double wz = tp.getZ() - uz;
        double omega = Math.sqrt(wx * wx + wy * wy + wz * wz);
        // A zero-length edge has no direction to project onto, so it is skipped.
        if(omega < 0.001) continue;

        double invOmega = 1 / omega;
        double wup = (vx * wx + vy * wy + vz * wz) * invOmega;
        // wup is v projected on the unit edge direction, and lam makes n = v + lam*w the part of v
        // normal to the edge.
        double lam = -wup * invOmega;
        double nx = vx + lam * wx;
        double ny = vy + lam * wy;
        double nz = vz + lam * wz;
        double nn = nx * nx + ny * ny + nz * nz;
        // nn is the squared normal distance, floored so a node lying on the edge's line does not
        // divide by zero below.
        if(nn < 0.001) nn = 0.001;

        double along = -wup;
        double beyond = along + omega;
        // along and beyond are the positions of the source and the target, measured along the edge
        // from the foot of the normal. inv is the inverse distance from the node to the target.
        double inv = 1 / Math.sqrt(beyond * beyond + nn);

        // Both terms are differences between the target and source inverse-distance values, scaled
        // by dd; parallel acts along w and normal acts along n.
        double parallel = (inv - mup) * invOmega * dd;
        double normal = (beyond * inv - along * mup) * dd / nn;
        dx += wx * parallel + nx * normal;
        dy += wy * parallel + ny * normal;
        dz += wz * parallel + nz * normal;
      }
    }

    result.set(dx, dy, dz);
    return result;
  }
}
