/*
 * Declares a routing strategy that tests whether two nodes are compatible, fills index counters,
 * builds an edge comparator from an array of edge chains and adjacency counts, and applies itself
 * to left, right or layer data.
 */
package app.layout;

import app.graph.Settings;
import app.graph.LinkedChain;
import app.graph.Node;

import java.util.Comparator;

interface RoutingStrategy {
    public boolean isCompatible(Settings graph, Node v,
                                Node w);

    public void assignIndices(Settings graph,
                              int[] counter, int[] explicitCounter);

    public Comparator buildComparator(Settings graph, LinkedChain[] edgeMap,
                                      int[] numAdjEdges);

    public void applyLeft(Settings graph, Link link, boolean hold);

    public void applyRight(Settings graph, Link link, boolean hold);

    public void applyLayer(Settings graph, LayeredGraph layers, Link link);

    public void reset();
}
