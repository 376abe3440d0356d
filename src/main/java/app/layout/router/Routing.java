package app.layout.router;

/**
 * Marks the obstacle model of the router.
 */
public interface Routing {
}
