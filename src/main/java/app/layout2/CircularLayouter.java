/*
 * Lays out a star-shaped graph. The only node of degree above one is placed at the origin, and the
 * other nodes go onto rings around it through a CycleLayouter with a fixed radius. Leaves are
 * sorted by descending distance from the origin and cut into rings of count nodes. Each ring is
 * unhidden alone through a GraphHider, laid out at its radius, then hidden again. The radius and
 * count are then recomputed from the next leaf's distance. At the end all nodes are shown and
 * paths are reset.
 */
package app.layout2;

import app.geometry.Environment;
import app.geometry.LayerListener;
import app.geometry.PortRouter;
import app.geometry.circular.CycleLayouter;
import app.graph.EdgeLabelData;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.geom.Point2;
import app.util.Comparators;
import app.util.GraphHider;

import java.util.Comparator;

class CircularLayouter implements PortRouter
{

  private double minRadius = 5;
  private double minDistance = 5;

  public double getMinRadius(){
    return minRadius;
  }

  public void setMinRadius(double minRadius){
    this.minRadius = minRadius;
  }

  public double getMinDistance(){
    return minDistance;
  }

  public void setMinDistance(double minDistance){
    this.minDistance = minDistance;
  }


  private static double centerDistance(Environment env, Node2 n){
    Point2 pos = env.getCenter(n);
    double x = pos.getX();
    double y = pos.getY();
    return Math.sqrt(x * x + y * y);
  }


  public void doLayout(Environment env){
    EdgeLabelData leaves = new EdgeLabelData();
    Node2 center = null;
    for(NodeCursor nc = env.nodes();nc.ok();nc.next()){
      Node2 n = nc.node();
      if(n.degree() > 1){
        // A second node of degree above one means the graph is not a star, so the layout stops
        // with an exception.
        if(center != null) throw new IllegalStateException("Not a star structure");
        center = n;
      }else {
        leaves.add(n);
      }
    }

    leaves.sort(new DistanceComparator(env));

    // an empty graph has nothing to place
    if(center == null && leaves.isEmpty()) return;
    // With no hub, one of the leaves is taken out of the list to serve as the center.
    if(center == null) center = leaves.popNode();


    env.setCenter(center, 0, 0);
    // a single node has no ring around it
    if(leaves.isEmpty()){
      LayerListener.resetPaths(env);
      return;
    }
    // margin is never below 5, whatever minRadius is; it is also truncated to an int for the node
    // distance.
    double margin = Math.max(5, minRadius);

    CycleLayouter layouter = new CycleLayouter();

    layouter.setAutomaticRadius(false);
    layouter.setFromSketchMode(true);
    layouter.setMinimalNodeDistance((int)margin);


    GraphHider hider = new GraphHider(env);

    // The center now sits at the origin, so its distance is 0, and distance becomes half the first
    // leaf's distance; for example, 40 gives 20.
    double distance = centerDistance(env, center);
    double lastDistance = centerDistance(env, leaves.firstNode());
    distance += lastDistance;
    distance = 0.5 * (distance);


    // Adds the larger of margin and minDistance. For example, 20 + 5 gives a first radius of 25.
    double radius = Math.max(distance + margin, distance + minDistance);

    // Rings this far apart keep the boxes of their leaves, and of the center, the gap apart.
    double clear = Math.max(margin, minDistance) + largestDiagonal(env);
    radius = Math.max(radius, clear);

    // With radius 25, a first-leaf distance of 40 and margin 5, 2π*25/45 is about 3.49, which
    // floors to 3 and is raised to 5.
    int count = Math.max(5, (int)Math.floor(2.0 * Math.PI * radius / (lastDistance + margin)));


    // Hiding everything first means each CycleLayouter run sees only the nodes of the ring just
    // unhidden.
    hider.hideAll();

    // place the leaves ring by ring, nearest ones outermost first
    while(!leaves.isEmpty()){
      EdgeLabelData ring = takeNodes(leaves, count);
      hider.unhide(ring, true);

      layouter.setFixedRadius(radius);
      layouter.doLayout(env);

      hider.hide(ring);


      if(!leaves.isEmpty()){
        distance = centerDistance(env, leaves.firstNode());
        // The next ring lies outside the last one by margin plus the mean of the previous and next
        // leaf distances.
        radius = layouter.getLastRadius() + margin + 0.5 * (distance + lastDistance);
        // The ring gap is at least clear, so boxes on neighbouring rings keep the gap even when
        // the leaf distances are small.
        radius = Math.max(radius, layouter.getLastRadius() + clear);
        count = (int)Math.floor(2.0 * Math.PI * radius / (distance + margin));
        lastDistance = distance;
      }
    }
    // Every node is visible again before paths are reset, so the reset covers the whole graph.
    hider.unhideAll();


    LayerListener.resetPaths(env);
  }

  private static double largestDiagonal(Environment env){
    double d = 0;
    for(NodeCursor nc = env.nodes();nc.ok();nc.next()){
      double w = env.getBox(nc.node()).getWidth();
      double h = env.getBox(nc.node()).getHeight();
      d = Math.max(d, Math.sqrt(w * w + h * h));
    }
    return d;
  }

  private EdgeLabelData takeNodes(EdgeLabelData in, int count){
    EdgeLabelData out = new EdgeLabelData();
    // For example, 12 leaves with count 10 leave a rest of 2, which is below 5, so all 12 go on
    // this ring.
    int taken = Math.min(count, in.size());
    int rest = in.size() - taken;
    // avoid leaving a tiny remainder for the next ring
    if(rest < 5) taken += rest;

    for(int i = 0;i < taken;i++){
      out.add(in.popNode());
    }

    return out;
  }


  /**
   * No star check is made here; doLayout throws instead when a second hub is found.
   */
  public boolean canLayout(Environment env){
    return true;
  }

  private static class DistanceComparator implements Comparator
  {
    private final Environment env;

    public DistanceComparator(Environment env){
      this.env = env;
    }

    public int compare(Object o1, Object o2){
      Node2 a = (Node2)o1;
      Node2 b = (Node2)o2;

      Point2 ap = env.getCenter(a);
      Point2 bp = env.getCenter(b);

      // cmp compares squared distances from the origin, so a farther node sorts first. Ties fall
      // back to node index, which keeps the order deterministic.
      double cmp = ap.getY() * ap.getY() + ap.getX() * ap.getX() - (bp.getY() * bp.getY() + bp.getX() * bp.getX());

      if(cmp > 0) return -1;
      if(cmp < 0) return 1;
      else return Comparators.compareInts(a.index(), b.index());
    }
  }

}
