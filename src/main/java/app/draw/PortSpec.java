package app.draw;

/**
 * A graph renderer with a paint order for each of its two paints.
 */
public interface PortSpec extends GraphElement
{
    /**
     * @return The paint order of the full paint.
     */
    Vector2 getPaintOrder();

    /**
     * @return The paint order of the fast paint.
     */
    Vector2 getFastPaintOrder();
}
