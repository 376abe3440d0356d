package app.geometry;

/**
 * An area attached to an edge that other items must keep clear of.
 */
public class Obstruction
{
  private final Bounds bounds;

  Obstruction(Bounds bounds)
  {
    this.bounds = bounds;
  }

  public Bounds getBounds()
  {
    return bounds;
  }
}
