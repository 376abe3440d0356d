package app.geometry;

/**
 * An oriented label box.
 */
public class Orientation
{
}
