package app.draw;

import java.util.Iterator;

/**
 * Paint order of a renderer.
 */
public interface Vector2 {
    /**
     * Edges (mask bit 2) and nodes (mask bit 1) of the graph in the order they are painted.
     */
    Iterator iterate(Graph graph, int mask);
}
