package app.draw;

import java.awt.Graphics2D;

/**
 * Renderer of a whole graph, as a view uses it.
 */
public interface GraphElement {
    /** Full-detail paint. */
    void paintSource(Graphics2D g, Graph graph);

    /** Fast paint. */
    void paintTarget(Graphics2D g, Graph graph);
}
