/*
 * Runs StarLayouter on star-shaped graphs and checks where the hub and leaves end up. The hub
 * moves to the origin, and leaves keep at least the minimum radius from it and enough distance
 * from each other. Edge bends are removed. Leaves that start on one spot get separated, a graph
 * with two hubs makes doLayout throw IllegalStateException, and empty and single-node graphs lay
 * out without error.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.*;

import app.geometry.Environment;
import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.Node;
import app.graph.NodeCursor;

import org.junit.jupiter.api.Test;

class StarLayouterTest {

    /**
     * Creates a 30 by 30 node centered at (x, y).
     */
    private static Node node(Environment env, double x, double y) {
        Node n = env.createNode();
        env.setSize(n, 30, 30);
        env.setCenter(n, x, y);
        return n;
    }

    @Test
    void putsTheHubAtTheOriginAndTheLeavesOnARing() {
        Environment env = new Environment();
        Node hub = node(env, 300, 200);
        Node[] leaves = new Node[6];
        for (int i = 0; i < leaves.length; i++) {
            // Leaf i starts at angle i radians and radius 60 + 10i around the hub, so leaf 0
            // begins at (360, 200).
            leaves[i] = node(env, 300 + (60 + 10 * i) * Math.cos(i), 200 + (60 + 10 * i) * Math.sin(i));
            Edge e = env.createEdge(hub, leaves[i]);
            // Adds a bend at (500, 500) on every edge. The loop at the end expects all of them
            // gone.
            env.getEdgeLayout(e).addPoint(500, 500);
        }
        StarLayouter layouter = new StarLayouter();
        layouter.setMinRadius(40);
        layouter.setMinDistance(20);
        layouter.doLayout(env);

        assertEquals(0, env.getCenterX(hub), 1e-9);
        assertEquals(0, env.getCenterY(hub), 1e-9);
        for (int i = 0; i < leaves.length; i++) {
            double r = Math.hypot(env.getCenterX(leaves[i]), env.getCenterY(leaves[i]));
            assertTrue(r >= 40, "leaf " + i + " at radius " + r);
            for (int j = 0; j < i; j++) {
                // The bound checked below is the 30-box diagonal, about 42.4, plus the minimum
                // distance 20, giving about 62.4 between centers.
                double d = Math.hypot(env.getCenterX(leaves[i]) - env.getCenterX(leaves[j]),
                        env.getCenterY(leaves[i]) - env.getCenterY(leaves[j]));
                // the boxes keep at least the minimal distance between them
                assertTrue(d >= Math.sqrt(2) * 30 + 20, "leaves " + i + ", " + j + " at " + d);
            }
        }
        for (EdgeIterator ec = env.edges(); ec.ok(); ec.next()) {
            assertEquals(0, env.getEdgeLayout(ec.edge()).pointCount());
        }
    }

    @Test
    void leavesStartingOnTheHubEndOnRingsClearOfEachOther() {
        Environment env = new Environment();
        Node hub = node(env, 0, 0);
        for (int i = 0; i < 120; i++) {
            // All 121 nodes, the hub and its 120 leaves, start at the origin.
            env.createEdge(hub, node(env, 0, 0));
        }
        new StarLayouter().doLayout(env);
        for (NodeCursor a = env.nodes(); a.ok(); a.next()) {
            for (NodeCursor b = env.nodes(); b.ok(); b.next()) {
                // Two 30-wide boxes are apart when their centers differ by at least 30 on either
                // axis.
                boolean apart = Math.abs(env.getCenterX(a.node()) - env.getCenterX(b.node())) >= 30
                        || Math.abs(env.getCenterY(a.node()) - env.getCenterY(b.node())) >= 30;
                assertTrue(a.node() == b.node() || apart, a.node().index() + " overlaps " + b.node().index());
            }
        }
    }

    @Test
    void refusesASecondHub() {
        Environment env = new Environment();
        Node a = node(env, 0, 0);
        Node b = node(env, 100, 0);
        // a and b each have two edges, so no single node is the one neighbour of all the others.
        env.createEdge(a, b);
        env.createEdge(a, node(env, 0, 100));
        env.createEdge(b, node(env, 100, 100));
        assertThrows(IllegalStateException.class, () -> new StarLayouter().doLayout(env));
    }

    @Test
    void laysOutGraphsOfNoneAndOneNode() {
        Environment env = new Environment();
        // An empty graph must not throw. The single node added next is then moved to the origin.
        new StarLayouter().doLayout(env);
        Node single = node(env, 70, 80);
        new StarLayouter().doLayout(env);
        assertEquals(0, env.getCenterX(single), 1e-9);
        assertEquals(0, env.getCenterY(single), 1e-9);
    }
}
