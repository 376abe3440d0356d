package app.draw;

/**
 * An element that provides two vectors.
 */
public interface PortSpec extends GraphElement
{
    /**
     * @return The first vector.
     */
    Vector2 getFirst();

    /**
     * @return The second vector.
     */
    Vector2 getSecond();
}
