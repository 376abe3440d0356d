package app.layout.force;

/**
 * An event handed to an {@link Accumulator}.
 */
public class Event {
}
