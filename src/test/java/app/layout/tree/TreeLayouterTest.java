/*
 * Lays out trees with a TreeLayouter and a LeftRightPlacer and checks the resulting geometry in
 * the Environment. Most tests build the seven-node tree from tree(), run doLayout once and then
 * read node bounds, centers and edge end points. assertNoOverlap checks every pair of node boxes.
 * Other tests use a single edge, a 300-node path, and a graph that is not a tree, which canLayout
 * must refuse and doLayout must reject with IllegalArgumentException.
 */
package app.layout.tree;

import static org.junit.jupiter.api.Assertions.*;

import app.geometry.Bounds;
import app.geometry.Environment;
import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.Node;
import app.graph.NodeCursor;

import org.junit.jupiter.api.Test;

class TreeLayouterTest {

    /** r has children a, b, c; a has d and e; b has f. */
    private static Node[] tree(Environment env) {
        // Every node is 30 wide and 20 high. Only the root n[0] gets a center, at (100, 50), so
        // the root is the fixed point the assertions measure from.
        Node[] n = new Node[7];
        for (int i = 0; i < n.length; i++) {
            n[i] = env.createNode();
            env.setSize(n[i], 30, 20);
        }
        env.setCenter(n[0], 100, 50);
        // parent[i] is the index of the parent of n[i], with -1 for the root. Edges are created in
        // this order, so r's out-edges run a, b, c, and the tests treat that as the children's
        // order.
        int[] parent = {-1, 0, 0, 0, 1, 1, 2};
        for (int i = 1; i < n.length; i++) {
            env.createEdge(n[parent[i]], n[i]);
        }
        return n;
    }

    /**
     * Checks each ordered pair and skips a node against itself by identity. Boxes that only touch
     * at a border count as apart, since every comparison allows equality.
     */
    private static void assertNoOverlap(Environment env) {
        for (NodeCursor a = env.nodes(); a.ok(); a.next()) {
            for (NodeCursor b = env.nodes(); b.ok(); b.next()) {
                Bounds p = env.nodeBounds(a.node());
                Bounds q = env.nodeBounds(b.node());
                boolean apart = p.x + p.width <= q.x || q.x + q.width <= p.x
                        || p.y + p.height <= q.y || q.y + q.height <= p.y;
                assertTrue(a.node() == b.node() || apart, a.node().index() + " overlaps " + b.node().index());
            }
        }
    }

    @Test
    void childrenAlternateLeftAndRightBelowTheirParent() {
        Environment env = new Environment();
        Node[] n = tree(env);
        LeftRightPlacer placer = new LeftRightPlacer();
        placer.setAlternateSides(false);
        TreeLayouter layouter = new TreeLayouter(placer);
        assertTrue(layouter.canLayout(env));
        layouter.doLayout(env);

        // The layout keeps the root's center where tree() set it.
        assertEquals(100, env.getCenterX(n[0]), 1e-9);
        assertEquals(50, env.getCenterY(n[0]), 1e-9);
        for (NodeCursor nc = env.nodes(); nc.ok(); nc.next()) {
            // i is the position of the out-edge among its source's out-edges, counting from 0.
            int i = 0;
            for (Edge e = nc.node().firstOutEdge(); e != null; e = e.nextOutEdge(), i++) {
                Bounds parent = env.nodeBounds(e.source());
                Bounds child = env.nodeBounds(e.target());
                // Each child's top lies at least 20 below its parent's bottom. For the root, whose
                // bottom is at 50 + 10 = 60, that means a child top of 80 or more.
                assertTrue(child.y >= parent.y + parent.height + 20 - 1e-9, "below");
                // Even positions must lie wholly left of the parent's center and odd positions
                // wholly right, with a gap of 20. With the root centered at 100, a must end by 80
                // and b must start at 120 or later.
                if (i % 2 == 0) {
                    assertTrue(child.x + child.width <= env.getCenterX(e.source()) - 20 + 1e-9, "left");
                } else {
                    assertTrue(child.x >= env.getCenterX(e.source()) + 20 - 1e-9, "right");
                }
            }
        }
        assertNoOverlap(env);
        // each edge runs down from its source's bottom and ends at a side of its target
        for (EdgeIterator ec = env.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // Nodes are 20 high, so top plus 20 is the source's bottom border.
            assertEquals(env.nodeBounds(e.source()).y + 20, env.getSourcePoint(e).getY(), 1e-9);
            assertEquals(env.getCenterY(e.target()), env.getTargetPoint(e).getY(), 1e-9);
        }
    }

    @Test
    void theLastChildGoesBelowAllOthers() {
        Environment env = new Environment();
        Node[] n = tree(env);
        new TreeLayouter(new LeftRightPlacer()).doLayout(env);
        // With the default placer, c, r's last child, is centered under r and starts more than one
        // node height below the tops of a and b.
        assertEquals(env.getCenterX(n[0]), env.getCenterX(n[3]), 1e-9);
        for (int i = 1; i < 3; i++) {
            assertTrue(env.nodeBounds(n[3]).y > env.nodeBounds(n[i]).y + 20);
        }
        // e, the last of a's children d and e, is likewise centered under a.
        assertEquals(env.getCenterX(n[1]), env.getCenterX(n[5]), 1e-9);
        assertNoOverlap(env);
    }

    @Test
    void aLeafKeepsTheSideOfItsPort() {
        Environment env = new Environment();
        Node root = env.createNode();
        Node leaf = env.createNode();
        Edge e = env.createEdge(root, leaf);
        // the edge meets the leaf at its left border
        env.setTargetPoint(e, new app.geom.Point2(env.getX(leaf), env.getCenterY(leaf)));
        new TreeLayouter(new LeftRightPlacer()).doLayout(env);
        // The leaf's left border lines up with the root's center, and the edge's target point must
        // sit at the leaf's getX, getY position.
        assertEquals(env.getCenterX(root), env.getX(leaf), 1e-9);
        assertEquals(env.getX(leaf), env.getTargetPoint(e).getX(), 1e-9);
        assertEquals(env.getY(leaf), env.getTargetPoint(e).getY(), 1e-9);
    }

    @Test
    void aDeepPathTakesSecondsNotMinutes() {
        Environment env = new Environment();
        Node first = env.createNode();
        Node last = first;
        // Builds a path of 300 nodes and 299 edges, with one level per node.
        for (int i = 1; i < 300; i++) {
            Node n = env.createNode();
            env.createEdge(last, n);
            last = n;
        }
        // the outlines of the subtrees were merged in time quadratic in their steps
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(12),
                () -> new TreeLayouter(new LeftRightPlacer()).doLayout(env));
        // The path must step down by more than 20 per level on average.
        assertTrue(env.getCenterY(last) > env.getCenterY(first) + 299 * 20);
    }

    @Test
    void refusesAGraphThatIsNoTree() {
        Environment env = new Environment();
        Node[] n = tree(env);
        // This extra edge gives f a second parent, d beside b, so the graph is no longer a tree.
        env.createEdge(n[4], n[6]);
        TreeLayouter layouter = new TreeLayouter(new LeftRightPlacer());
        assertFalse(layouter.canLayout(env));
        assertThrows(IllegalArgumentException.class, () -> layouter.doLayout(env));
    }
}
