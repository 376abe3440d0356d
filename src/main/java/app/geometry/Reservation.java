package app.geometry;

/**
 * An area reserved for a node; bounding boxes and routers count it as taken.
 */
public class Reservation
{
  private final Bounds bounds;

  Reservation(Bounds bounds)
  {
    this.bounds = bounds;
  }

  public Bounds getBounds()
  {
    return bounds;
  }
}
