package app.geometry.circular;

import app.geometry.Environment;
import app.geometry.PortRouter;
import app.graph.Node;
import app.graph.NodeCursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Puts the visible nodes on one circle around the origin. Each node takes a share of the circle in
 * proportion to its diagonal plus the minimal node distance, and the radius is at least the one at
 * which neighbouring nodes keep that distance.
 */
public class CycleLayouter implements PortRouter
{
  private boolean automaticRadius = true;
  private boolean fromSketch = false;
  private int minimalNodeDistance = 30;
  private double fixedRadius = 200;
  private double lastRadius;

  /** With the automatic radius the circle is as small as the node distance allows. */
  public void setAutomaticRadius(boolean b)
  {
    automaticRadius = b;
  }

  /** In sketch mode the nodes keep their order by angle around the origin. */
  public void setFromSketchMode(boolean b)
  {
    fromSketch = b;
  }

  public void setMinimalNodeDistance(int d)
  {
    minimalNodeDistance = d;
  }

  /** The radius used without the automatic radius, unless the node distance needs a larger one. */
  public void setFixedRadius(double r)
  {
    fixedRadius = r;
  }

  /** The radius of the last run. */
  public double getLastRadius()
  {
    return lastRadius;
  }

  public boolean canLayout(Environment env)
  {
    return true;
  }

  public void doLayout(final Environment env)
  {
    List nodes = new ArrayList();
    for(NodeCursor nc = env.nodes(); nc.ok(); nc.next())
    {
      nodes.add(nc.node());
    }
    if(fromSketch)
    {
      Collections.sort(nodes, new Comparator()
      {
        public int compare(Object o1, Object o2)
        {
          return Double.compare(angleOf(env, (Node)o1), angleOf(env, (Node)o2));
        }
      });
    }

    int n = nodes.size();
    double[] extent = new double[n];
    double sum = 0;
    for(int i = 0; i < n; i++)
    {
      Node v = (Node)nodes.get(i);
      double w = env.getBox(v).getWidth();
      double h = env.getBox(v).getHeight();
      extent[i] = Math.sqrt(w * w + h * h) + minimalNodeDistance;
      sum += extent[i];
    }

    // the chord between two neighbours must be at least the mean of their extents
    double radius = automaticRadius ? 0 : fixedRadius;
    for(int i = 0; n > 1 && i < n; i++)
    {
      double pair = extent[i] + extent[(i + 1) % n];
      double angle = Math.PI * pair / sum;
      radius = Math.max(radius, pair / (4 * Math.sin(angle / 2)));
    }
    lastRadius = radius;

    double angle = n > 0 && fromSketch ? angleOf(env, (Node)nodes.get(0)) : 0;
    for(int i = 0; i < n; i++)
    {
      env.setCenter((Node)nodes.get(i), radius * Math.cos(angle), radius * Math.sin(angle));
      if(i + 1 < n) angle += Math.PI * (extent[i] + extent[i + 1]) / sum;
    }
  }

  private static double angleOf(Environment env, Node v)
  {
    return Math.atan2(env.getCenterY(v), env.getCenterX(v));
  }
}
