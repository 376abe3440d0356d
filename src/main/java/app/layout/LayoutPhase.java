package app.layout;

import app.graph.Edge;
import app.graph.Node;
import app.geometry.Environment;

/**
 * Interface of a layout phase.
 */
interface LayoutPhase {
    /**
     * All methods return void, so a phase's results reach the caller only through the passed
     * graph, data and obstacle checker.
     */
    void prepareNode(Environment env, LayeredGraph lh, Link dp);

    /**
     * applyBinding and releaseBinding take the same arguments, so a binding can be released with
     * the values it was applied with.
     */
    void applyBinding(Environment env, Layer layer, EdgeInfo dpkey,
                      ObstacleChecker dw, Node v1, Edge edge);

    void releaseBinding(Environment env, Layer layer, EdgeInfo dpkey,
                        ObstacleChecker dw, Node v1, Edge edge);

    void applyEdge(Environment env, LayeredGraph lh, Link dp,
                   ObstacleChecker dw);

    void clearEdge(Environment env, LayeredGraph lh, Link dp,
                   ObstacleChecker dw);

    void adjustEdge(Environment env, LayeredGraph lh, Link dp,
                    ObstacleChecker dw);

    void finishEdge(Environment env, LayeredGraph lh, Link dp,
                    ObstacleChecker dw);

    void validateEdge(Environment env, LayeredGraph lh, Link dp,
                      ObstacleChecker dw);

    void groupEdge(Environment env, LayeredGraph lh, Link dp,
                   ObstacleChecker dw);
}
