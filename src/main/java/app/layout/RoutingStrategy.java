package app.layout;

import app.graph.Graph;
import app.graph.LinkedChain;
import app.graph.Node;

import java.util.Comparator;

/**
 * Every method receives the graph as an argument; the interface itself holds no graph reference.
 */
interface RoutingStrategy {
    public boolean isCompatible(Graph graph, Node v,
                                Node w);

    /**
     * Indices are written into the given arrays; the method returns nothing.
     */
    public void assignIndices(Graph graph,
                              int[] counter, int[] explicitCounter);

    public Comparator buildComparator(Graph graph, LinkedChain[] edgeMap,
                                      int[] numAdjEdges);

    public void applyLeft(Graph graph, Link dp, boolean hold);

    public void applyRight(Graph graph, Link dp, boolean hold);

    public void applyLayer(Graph graph, LayeredGraph lh, Link dp);

    public void reset();
}
