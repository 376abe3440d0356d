/*
 * Orders nodes by the rank the environment reports for each, reading the ranks anew on every
 * comparison, so sorting with it arranges nodes by their current rank.
 */
package app.layout;

import app.graph.Node;
import app.geometry.Environment;
import app.util.Comparators;

import java.util.Comparator;

/**
 * Defines an order for {@link Node nodes} based on their ranks.
 */
class ByRankComparator implements Comparator {
    /**
     * The environment asked for both ranks in each call to compare; no ranks are stored here.
     */
    private final Environment graph;

    ByRankComparator(final Environment graph) {
        this.graph = graph;
    }

    ///////////////////////////////////////////////////////////////////////////

    public int compare(
            Object o1, Object o2) {
        Node v1 = (Node) o1;
        Node v2 = (Node) o2;

        return Comparators.compare(graph.getRank(v1), graph.getRank(v2));
    }
}
