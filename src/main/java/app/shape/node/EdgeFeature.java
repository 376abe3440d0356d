package app.shape.node;

import app.geom.Point2;
import app.graph.LinkedChain;

/**
 * Handler of a GML "Line" list: collects its "point [ x y ]" children in order.
 */
public class EdgeFeature extends GraphMLHandler
{
  private LinkedChain points = new LinkedChain();

  public EdgeFeature()
  {
    addAttribute("point", new GraphMLHandler());
  }

  public void reset()
  {
    super.reset();
    points = new LinkedChain();
  }

  public void readProperty(GraphMLHandler child)
  {
    if(child == children.get("point"))
      points.add(new Point2(child.getDouble("x"), child.getDouble("y")));
  }

  /**
   * The points of the line, the first and last included.
   */
  public LinkedChain getPoints()
  {
    return points;
  }
}
