package app.layout2;

import app.geometry.Environment;
import app.geometry.PortRouter;

/**
 * Lays out a star: the hub at the origin, the leaves on rings around it (see CircularLayouter).
 */
public class StarLayouter implements PortRouter
{
  private final CircularLayouter layouter = new CircularLayouter();

  /** The least radius of the first ring and gap between rings. */
  public void setMinRadius(double minRadius){
    layouter.setMinRadius(minRadius);
  }

  /** The least gap between rings. */
  public void setMinDistance(double minDistance){
    layouter.setMinDistance(minDistance);
  }

  public void doLayout(Environment env){
    layouter.doLayout(env);
  }

  public boolean canLayout(Environment env){
    return layouter.canLayout(env);
  }
}
