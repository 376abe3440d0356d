/*
 * Declares the callbacks of a layout phase: one prepares nodes over the whole layered graph, two
 * act on a single node and edge within one layer using that edge's data, and the rest act on edges
 * across all layers with an obstacle checker that records changes.
 */
package app.layout;

import app.graph.Edge;
import app.graph.Node;
import app.geometry.Environment;

/**
 * Interface of a layout phase.
 */
interface LayoutPhase {
    void prepareNode(Environment env, LayeredGraph layers, Link link);

    /**
     * applyBinding and releaseBinding take identical arguments, so whatever one is given can be
     * passed unchanged to the other.
     */
    void applyBinding(Environment env, Layer layer, EdgeInfo edgeInfo,
                      ObstacleChecker items, Node v, Edge edge);

    void releaseBinding(Environment env, Layer layer, EdgeInfo edgeInfo,
                        ObstacleChecker items, Node v, Edge edge);

    void applyEdge(Environment env, LayeredGraph layers, Link link,
                   ObstacleChecker items);

    void clearEdge(Environment env, LayeredGraph layers, Link link,
                   ObstacleChecker items);

    void adjustEdge(Environment env, LayeredGraph layers, Link link,
                    ObstacleChecker items);

    void finishEdge(Environment env, LayeredGraph layers, Link link,
                    ObstacleChecker items);

    void validateEdge(Environment env, LayeredGraph layers, Link link,
                      ObstacleChecker items);

    void groupEdge(Environment env, LayeredGraph layers, Link link,
                   ObstacleChecker items);
}
