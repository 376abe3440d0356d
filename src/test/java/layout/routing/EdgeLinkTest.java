/*
 * Tests that EdgeLink swaps a node group for one reference node while a PortRouter runs, and then
 * moves the group by however far the router moved that node. During the run the router sees only
 * the reference node, the outside nodes and the edges that link them. Afterwards every edge has
 * its own endpoints again. Further tests check GridRouter's per-row reservation strips and
 * NodeGroup's argument and state checks.
 */
package layout.routing;

import static org.junit.jupiter.api.Assertions.*;

import app.geometry.Environment;
import app.geometry.PortRouter;
import app.geometry.Reservation;
import app.graph.Edge;
import app.graph.EdgeLabelData;
import app.graph.Node;
import app.graph.NodeCursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EdgeLinkTest {

    /**
     * Every node is 30 by 30, the same size as the grid cells, so a node at a cell corner fills
     * exactly one cell.
     */
    private static Node node(Environment env, double x, double y) {
        Node n = env.createNode();
        env.setSize(n, 30, 30);
        env.setLocation(n, x, y);
        return n;
    }

    @Test
    void aReferenceNodeStandsInForTheGroupAndTheGroupFollowsIt() {
        Environment env = new Environment();
        Node a = node(env, 0, 0);
        Node b = node(env, 40, 0);
        Node c = node(env, 200, 200);
        Edge out = env.createEdge(a, c);
        Edge in = env.createEdge(c, b);
        EdgeLabelData group = new EdgeLabelData();
        group.add(a);
        group.add(b);

        final List seen = new ArrayList();
        new EdgeLink().apply(env, group, new PortRouter() {
            public void doLayout(Environment g) {
                for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
                    seen.add(nc.node());
                }
                // Exactly two nodes are seen, so the reference node is whichever one is not c, in
                // either iteration order.
                Node ref = (Node) seen.get(0) == c ? (Node) seen.get(1) : (Node) seen.get(0);
                assertSame(ref, out.source());
                assertSame(ref, in.target());
                // a covers x 0 to 30 and b covers x 40 to 70, so the group reaches into cells 0, 1
                // and 2 of row 0.
                Reservation[] res = g.getReservations(ref);
                assertEquals(1, res.length);
                // the one row of 30-unit cells the group covers, three cells wide
                assertEquals(0, res[0].getBounds().x, 1e-9);
                assertEquals(0, res[0].getBounds().y, 1e-9);
                assertEquals(90, res[0].getBounds().width, 1e-9);
                assertEquals(30, res[0].getBounds().height, 1e-9);
                // The offset (100, 50) is what the group must follow, so a goes from (0, 0) to
                // (100, 50) and b from (40, 0) to (140, 50).
                g.setLocation(ref, g.getX(ref) + 100, g.getY(ref) + 50);
            }

            public boolean canLayout(Environment g) {
                return true;
            }
        });

        // Two nodes seen but three in the end means the reference node was removed and a and b
        // came back.
        assertEquals(2, seen.size());
        assertEquals(3, env.nodeCount());
        assertEquals(100, env.getX(a), 1e-9);
        assertEquals(50, env.getY(a), 1e-9);
        assertEquals(140, env.getX(b), 1e-9);
        assertEquals(50, env.getY(b), 1e-9);
        assertEquals(200, env.getX(c), 1e-9);
        assertSame(a, out.source());
        assertSame(b, in.target());
    }

    @Test
    void theEdgesToOtherNodesMoveOntoTheReferenceNodeBeforeInnerOnes() {
        Environment env = new Environment();
        Node a = node(env, 0, 0);
        Node b = node(env, 40, 0);
        Node c = node(env, 200, 200);
        Edge inner = env.createEdge(a, b);
        Edge loop = env.createEdge(b, b);
        Edge out = env.createEdge(a, c);
        Edge in = env.createEdge(c, b);
        EdgeLabelData group = new EdgeLabelData();
        group.add(a);
        group.add(b);

        final List seen = new ArrayList();
        new EdgeLink().apply(env, group, new PortRouter() {
            public void doLayout(Environment g) {
                for (app.graph.EdgeIterator ec = g.edges(); ec.ok(); ec.next()) {
                    seen.add(ec.edge());
                }
            }

            public boolean canLayout(Environment g) {
                return true;
            }
        });

        // Only the two edges that touch c reach the router. The inner edge and the self-loop are
        // hidden, yet all four keep their first endpoints afterwards.
        assertEquals(2, seen.size());
        assertTrue(seen.contains(out) && seen.contains(in));
        assertSame(a, inner.source());
        assertSame(b, inner.target());
        assertSame(b, loop.source());
        assertSame(a, out.source());
        assertSame(b, in.target());
    }

    @Test
    void eachRowGetsOneStripOverTheCellsThatItemsTouch() {
        Environment env = new Environment();
        // a stays at (0, 0), so the edge starts at its centre (10, 10) and ends at b's centre (80,
        // 50).
        Node a = env.createNode();
        env.setSize(a, 20, 20);
        Node b = env.createNode();
        env.setSize(b, 20, 20);
        env.setLocation(b, 70, 40);
        // from (10, 10) to (80, 50): crosses cells (0,0), (1,0), (1,1) and (2,1) only
        env.createEdge(a, b);

        Reservation[] res = new GridRouter().route(env, a);
        // Row 0 covers cells 0 to 1 (x 0, width 60) and row 1 covers cells 1 to 2 (x 30, width
        // 60).
        assertEquals(2, res.length);
        assertArrayEquals(new double[] {0, 0, 60, 30}, box(res[0]), 1e-9);
        assertArrayEquals(new double[] {30, 30, 60, 30}, box(res[1]), 1e-9);
        // route also stores its strips on the node in the environment, not only in the array it
        // returns.
        assertEquals(2, env.getReservations(a).length);
    }

    private static double[] box(Reservation r) {
        return new double[] {r.getBounds().x, r.getBounds().y, r.getBounds().width, r.getBounds().height};
    }

    @Test
    void aGroupNeedsNodesAndRelinkedEdges() {
        Environment env = new Environment();
        // An empty EdgeLabelData is rejected when the group is built.
        assertThrows(IllegalArgumentException.class, () -> new NodeGroup(null, env, new EdgeLabelData()));
        NodeGroup group = new NodeGroup(null, env, new EdgeLabelData(env.createNode()));
        // On a group that has just been built, both redirectEdges and moveContent throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> group.redirectEdges(env));
        assertThrows(IllegalStateException.class, () -> group.moveContent(env));
    }
}
