package app.draw;

import java.awt.Graphics2D;

/**
 * Renderer of a whole graph, as a view uses it.
 */
public interface GraphElement {
    /** Full-detail paint. */
    void paint(Graphics2D g, Graph graph);

    /** Fast paint. */
    void paintFast(Graphics2D g, Graph graph);
}
