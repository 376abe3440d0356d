/*
 * End-to-end checks of LayeredLayouter.doLayout on small graphs in one Environment. Each test
 * builds nodes, most of them 30 by 20, and edges, attaches optional providers for edge weights,
 * port and edge groups, lanes, sequence and same-layer constraints, labels and settings, runs the
 * layout, and then inspects node centres, boxes and edge paths. assertLayered is the shared check
 * that the result is layered. Several tests also check that the layout leaves the input graph
 * unchanged in node and edge counts, edge direction and the providers it was given.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.*;

import app.geom.Point2;
import app.geometry.Environment;
import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.GroupMap;
import app.graph.LinkedChain;
import app.graph.Node;
import app.graph.NodeCursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LayeredLayouterTest {

    private final Environment env = new Environment();

    /**
     * Creates a node of the given width and height; its position is left to the layout.
     */
    private Node node(double w, double h) {
        Node n = env.createNode();
        env.setSize(n, w, h);
        return n;
    }

    private Node[] nodes(int count) {
        Node[] n = new Node[count];
        for (int i = 0; i < count; i++) {
            n[i] = node(30, 20);
        }
        return n;
    }

    /**
     * The top and bottom of a node's box, from its centre y and half the box height.
     */
    private static double top(Environment env, Node n) {
        return env.getCenterY(n) - env.getBox(n).getHeight() / 2;
    }

    private static double bottom(Environment env, Node n) {
        return env.getCenterY(n) + env.getBox(n).getHeight() / 2;
    }

    /** Nodes of one layer share a y and do not overlap; every bend lies in a gap between layers. */
    private static void assertLayered(Environment env) {
        List all = new ArrayList();
        for (NodeCursor nc = env.nodes(); nc.ok(); nc.next()) {
            all.add(nc.node());
        }
        for (int i = 0; i < all.size(); i++) {
            for (int j = i + 1; j < all.size(); j++) {
                Node a = (Node) all.get(i);
                Node b = (Node) all.get(j);
                // Nodes with equal centre y count as one layer and must leave a positive gap:
                // centre distance minus half of each width, so centres 0 and 40 with widths 30
                // give 40 - 30 = 10.
                if (env.getCenterY(a) == env.getCenterY(b)) {
                    double gap = Math.abs(env.getCenterX(a) - env.getCenterX(b)) - (env.getWidth(a) + env.getWidth(b)) / 2;
                    assertTrue(gap > 0, "overlap in a layer");
                } else {
                    // Nodes at different heights must not overlap in y at all, so the layers form
                    // separate bands.
                    assertTrue(bottom(env, a) < top(env, b) || bottom(env, b) < top(env, a), "layers overlap");
                }
            }
        }
        for (EdgeIterator it = env.edges(); it.ok(); it.next()) {
            Point2[] path = env.getPath(it.edge()).toPoints();
            // Only inner points are checked, since the first and last are ports. A point in line
            // with both neighbours on a vertical segment may cross a node band; any other bend
            // must lie outside the y range of every node.
            for (int k = 1; k < path.length - 1; k++) {
                boolean straight = path[k - 1].x == path[k].x && path[k].x == path[k + 1].x;
                boolean inLayer = false;
                for (int i = 0; i < all.size(); i++) {
                    Node n = (Node) all.get(i);
                    inLayer |= top(env, n) <= path[k].y && path[k].y <= bottom(env, n);
                }
                assertTrue(straight || !inLayer, "bend outside the layer gaps");
            }
        }
    }

    @Test
    void layersPointDownwardAndCyclesAreRestored() {
        // The edges 1->2, 2->3 and 3->1 form a cycle, so the graph cannot be layered until one of
        // them is turned around.
        Node[] n = nodes(8);
        Edge[] e = {
            env.createEdge(n[0], n[1]), env.createEdge(n[1], n[2]), env.createEdge(n[2], n[3]),
            env.createEdge(n[3], n[1]), env.createEdge(n[0], n[4]), env.createEdge(n[4], n[5]),
            env.createEdge(n[0], n[5]), env.createEdge(n[2], n[6]), env.createEdge(n[6], n[7])};
        new LayeredLayouter().doLayout(env);

        // Node and edge counts are unchanged, so the dummy nodes and split edges made during
        // layout are gone.
        assertEquals(8, env.nodeCount());
        assertEquals(9, env.edgeCount());
        // Edge 3->1, which is reversed during layering, still has n3 as its source afterwards.
        assertSame(n[3], e[3].source());
        assertLayered(env);
        for (int i = 0; i < e.length; i++) {
            Point2[] path = env.getPath(e[i]).toPoints();
            double dy = env.getCenterY(e[i].target()) - env.getCenterY(e[i].source());
            // the cycle edge 3->1 was reversed for layering and points upward again
            assertTrue(i == 3 ? dy < 0 : dy > 0);
            // ports on the lower side of the upper node
            assertEquals(i == 3 ? top(env, n[3]) : bottom(env, e[i].source()), path[0].y, 1e-9);
        }
        // the long edges 0->5 and 1->3 keep the bends at their dummies' places
        assertTrue(env.getPath(e[6]).toPoints().length >= 4);
        // n5 is reached by 0->4->5 and by 0->5 and ends two layers below n0, the layer that
        // 0->1->2 gives n2.
        assertEquals(env.getCenterY(n[2]), env.getCenterY(n[5]));
    }

    @Test
    void degreeOneNodeOnZeroWeightEdgeJoinsNeighbourLayer() {
        Node[] n = nodes(7);
        Edge[] e = {
            env.createEdge(n[0], n[1]), env.createEdge(n[1], n[2]), env.createEdge(n[0], n[3]),
            env.createEdge(n[3], n[2]), env.createEdge(n[1], n[4]), env.createEdge(n[5], n[3]),
            env.createEdge(n[3], n[6])};
        // The weights go to the routing key provider; only edge 1->4 has weight 0.
        GroupMap weights = new GroupMap();
        for (int i = 0; i < e.length; i++) {
            weights.setDouble(e[i], i == 4 ? 0.0 : 1.0);
        }
        env.addDataProvider(layout.routing.RoutingKeys.ROUTING_KEY, weights);
        new LayeredLayouter().doLayout(env);

        assertLayered(env);
        // n4 hangs on n1 by the zero-weight edge: same layer, right beside n1
        assertEquals(env.getCenterY(n[1]), env.getCenterY(n[4]));
        // No node of that layer may sit between n1 and n4, so the two are direct neighbours.
        double left = Math.min(env.getCenterX(n[1]), env.getCenterX(n[4]));
        double right = Math.max(env.getCenterX(n[1]), env.getCenterX(n[4]));
        for (NodeCursor nc = env.nodes(); nc.ok(); nc.next()) {
            double x = env.getCenterX(nc.node());
            assertFalse(env.getCenterY(nc.node()) == env.getCenterY(n[1]) && left < x && x < right);
        }
        // Edge 1->4 becomes a horizontal line of two points between the facing sides, each half
        // the width 15 from its centre; signum picks n4's side, so with n4 right of n1 the ends
        // are n1's centre + 15 and n4's centre - 15.
        Point2[] path = env.getPath(e[4]).toPoints();
        assertEquals(2, path.length);
        assertEquals(path[0].y, path[1].y);
        assertEquals(env.getCenterX(n[1]) + Math.signum(env.getCenterX(n[4]) - env.getCenterX(n[1])) * 15, path[0].x, 1e-9);
        assertEquals(env.getCenterX(n[4]) - Math.signum(env.getCenterX(n[4]) - env.getCenterX(n[1])) * 15, path[1].x, 1e-9);
        // n5 has degree one too, but its edge has weight 1: it stays above n3
        assertTrue(env.getCenterY(n[5]) < env.getCenterY(n[3]));
    }

    @Test
    void edgesOfOnePortGroupMeetAtOnePortAndTheGraphIsRestored() {
        Node[] n = nodes(6);
        Edge[] e = {
            env.createEdge(n[0], n[1]), env.createEdge(n[0], n[2]), env.createEdge(n[0], n[3]),
            env.createEdge(n[1], n[4]), env.createEdge(n[3], n[5]), env.createEdge(n[5], n[0])};
        // Edges 0->1 and 0->2 share the source port group g; 0->3 is outside it, and 5->0 closes a
        // cycle through 0->3->5.
        GroupMap groups = new GroupMap();
        groups.set(e[0], "g");
        groups.set(e[1], "g");
        env.addDataProvider(app.geometry.PortGroupKeys.SOURCE_PORT_GROUP_KEY, groups);
        new LayeredLayouter().doLayout(env);

        assertLayered(env);
        // Counts, the ends of 0->2 and the identity of the group provider show that grouping
        // leaves the input graph as it was.
        assertEquals(6, env.nodeCount());
        assertEquals(6, env.edgeCount());
        assertSame(n[0], e[1].source());
        assertSame(n[2], e[1].target());
        // The grouped edges leave n0 at one point, and the ungrouped 0->3 at another.
        assertEquals(env.getSourcePoint(e[0]), env.getSourcePoint(e[1]));
        assertNotEquals(env.getSourcePoint(e[0]), env.getSourcePoint(e[2]));
        assertSame(groups, env.getDataProvider(app.geometry.PortGroupKeys.SOURCE_PORT_GROUP_KEY));
    }

    @Test
    void anInEdgeInTheOutEdgesPortGroupKeepsItsSource() {
        // at node 3 the id "s" groups two out-edges with the in-edge 2->3, which runs across the
        // layer that the in-edge group "t" puts above node 3
        Node[] n = nodes(6);
        Edge[] e = {
            env.createEdge(n[0], n[3]), env.createEdge(n[1], n[3]), env.createEdge(n[3], n[4]),
            env.createEdge(n[3], n[5]), env.createEdge(n[2], n[3])};
        GroupMap sources = new GroupMap();
        GroupMap targets = new GroupMap();
        targets.set(e[0], "t");
        targets.set(e[1], "t");
        sources.set(e[2], "s");
        sources.set(e[3], "s");
        // The in-edge 2->3 gets, in the target group map, the id s that the out-edges 3->4 and
        // 3->5 carry in the source map.
        targets.set(e[4], "s");
        env.addDataProvider(app.geometry.PortGroupKeys.SOURCE_PORT_GROUP_KEY, sources);
        env.addDataProvider(app.geometry.PortGroupKeys.TARGET_PORT_GROUP_KEY, targets);
        new LayeredLayouter().doLayout(env);

        assertLayered(env);
        // 2->3 still runs from n2 to n3 after the layout.
        assertSame(n[2], e[4].source());
        assertSame(n[3], e[4].target());
        // Its source port has the same y as that of the grouped in-edge 0->3, so n2 and n0, both
        // 20 high, share a layer.
        assertEquals(env.getSourcePoint(e[0]).y, env.getSourcePoint(e[4]).y);
    }

    @Test
    void aSelfLoopDropsTheBendsOfItsOldPlace() {
        Node[] n = nodes(3);
        env.createEdge(n[0], n[1]);
        env.createEdge(n[1], n[2]);
        Edge loop = env.createEdge(n[1], n[1]);
        // The loop starts with a stale path through 500,500, far from n1.
        LinkedChain old = new LinkedChain();
        old.add(new Point2(0, 0));
        old.add(new Point2(500, 500));
        old.add(new Point2(0, 0));
        env.setPath(loop, old);
        new LayeredLayouter().doLayout(env);

        assertLayered(env);
        Point2[] path = env.getPath(loop).toPoints();
        // After layout the loop has only its two end points, both inside n1's bounds, so the old
        // bends are dropped.
        assertEquals(2, path.length);
        app.geometry.Bounds box = env.nodeBounds(n[1]);
        for (int k = 0; k < 2; k++) {
            assertTrue(box.x <= path[k].x && path[k].x <= box.x + box.width);
            assertTrue(box.y <= path[k].y && path[k].y <= box.y + box.height);
        }
    }

    @Test
    void edgesOfOneGroupRunTogetherThroughAConnector() {
        Node[] n = nodes(7);
        Edge[] e = {
            env.createEdge(n[0], n[4]), env.createEdge(n[1], n[4]), env.createEdge(n[2], n[4]),
            env.createEdge(n[3], n[0]), env.createEdge(n[3], n[1]), env.createEdge(n[3], n[2]),
            env.createEdge(n[4], n[5]), env.createEdge(n[4], n[6])};
        // Edges 0->4, 1->4 and 2->4 share the target edge group t; n3 feeds n0, n1 and n2, and n4
        // has two children.
        GroupMap groups = new GroupMap();
        for (int i = 0; i < 3; i++) {
            groups.set(e[i], "t");
        }
        env.addDataProvider(app.geometry.PortGroupKeys.TARGET_EDGE_GROUP_KEY, groups);
        new LayeredLayouter().doLayout(env);

        assertLayered(env);
        assertEquals(7, env.nodeCount());
        assertEquals(8, env.edgeCount());
        // The middle edge of the group is the reference: its second-to-last point is the connector
        // and its last point the shared port.
        Point2[] middle = env.getPath(e[1]).toPoints();
        Point2 connector = middle[middle.length - 2];
        for (int i = 0; i < 3; i++) {
            Point2[] path = env.getPath(e[i]).toPoints();
            assertEquals(connector, path[path.length - 2], "joins at the connector");
            assertEquals(middle[middle.length - 1], path[path.length - 1], "one port at the target");
            // A segment that changes both x and y is a diagonal, so the count is the number of cut
            // corners.
            int cut = 0;
            for (int k = 1; k < path.length; k++) {
                cut += path[k].x != path[k - 1].x && path[k].y != path[k - 1].y ? 1 : 0;
            }
            // the outer edges turn twice; both corners are cut by a short diagonal
            assertEquals(i == 1 ? 0 : 2, cut);
        }
    }

    @Test
    void leftToRightTurnsTheLayoutAndLabelsGoIntoAFreeGap() {
        Node[] n = nodes(6);
        // n1 is replaced by a wider 40 by 20 node to show that the turned layout keeps the given
        // width and height.
        n[1] = node(40, 20);
        Edge[] e = {
            env.createEdge(n[0], n[1]), env.createEdge(n[0], n[2]), env.createEdge(n[0], n[3]),
            env.createEdge(n[1], n[4]), env.createEdge(n[2], n[4]), env.createEdge(n[4], n[5])};
        // A 24 by 12 label is attached to n2 through the label key.
        app.geometry.Label label = new app.geometry.Label(
            new app.geometry.LabelModel(app.geometry.LabelModel.MIDDLE, app.geometry.LabelModel.ON_EDGE, 0, false), 24, 12);
        ArrayList labels = new ArrayList();
        labels.add(label);
        GroupMap labelMap = new GroupMap();
        labelMap.set(n[2], labels);
        env.addDataProvider(PortRouter.LABELS_KEY, labelMap);
        LayeredLayouter layouter = new LayeredLayouter();
        // Orientation 1 runs the layers from left to right, as the checks below show.
        layouter.setOrientation((byte) 1);
        layouter.doLayout(env);

        for (int i = 0; i < e.length; i++) {
            assertTrue(env.getCenterX(e[i].source()) < env.getCenterX(e[i].target()), "layers run left to right");
            Point2[] path = env.getPath(e[i]).toPoints();
            // Each edge starts on its source's right side, half its width right of the centre.
            assertEquals(env.getCenterX(e[i].source()) + env.getWidth(e[i].source()) / 2, path[0].x, 1e-9);
        }
        // n1 and n2, both children of n0, share a layer and therefore a centre x.
        assertEquals(env.getCenterX(n[1]), env.getCenterX(n[2]));
        assertEquals(40, env.getWidth(n[1]));
        assertEquals(20, env.getBox(n[1]).getHeight());
        // the label block is centred on the layer line, below its node, clear of every node
        assertEquals(24, label.getWidth());
        // Offset x is the label's left side, so left side plus half of 24 equals n2's centre x.
        assertEquals(env.getCenterX(n[2]), label.getOffsetX() + 12, 1e-9);
        // Offset y is the label's top, which lies below n2's bottom at centre + 10.
        assertTrue(label.getOffsetY() > env.getCenterY(n[2]) + 10);
        // The label rectangle must be clear of every node on at least one side.
        for (NodeCursor nc = env.nodes(); nc.ok(); nc.next()) {
            app.geometry.Bounds b = env.nodeBounds(nc.node());
            assertTrue(label.getOffsetY() + 12 <= b.y || b.y + b.height <= label.getOffsetY()
                || label.getOffsetX() + 24 <= b.x || b.x + b.width <= label.getOffsetX(), "label on a node");
        }
    }

    @Test
    void labelBlocksSkipWideNodesAndEachOther() {
        // layer 0 holds n0, the wide n1 and n2, 10 apart: no block fits between them
        Node[] n = {node(30, 20), node(80, 20), node(30, 20), node(30, 20)};
        // n0, n1 and n2 each have an edge to n3, which puts them in one layer above it.
        for (int i = 0; i < 3; i++) {
            env.createEdge(n[i], n[3]);
        }
        GroupMap labelMap = new GroupMap();
        app.geometry.Label[] labels = new app.geometry.Label[2];
        // n0 and n1 each get a 24 by 12 label.
        for (int i = 0; i < 2; i++) {
            labels[i] = new app.geometry.Label(new app.geometry.LabelModel(
                app.geometry.LabelModel.MIDDLE, app.geometry.LabelModel.ON_EDGE, 0, false), 24, 12);
            ArrayList list = new ArrayList();
            list.add(labels[i]);
            labelMap.set(n[i], list);
        }
        env.addDataProvider(PortRouter.LABELS_KEY, labelMap);
        new LayeredLayouter().doLayout(env);

        assertLayered(env);
        for (int i = 0; i < 2; i++) {
            app.geometry.Label l = labels[i];
            // Each label is centred on the layer's line: its top plus 6 equals n0's centre y.
            assertEquals(env.getCenterY(n[0]), l.getOffsetY() + 6, 1e-9);
            for (int k = 0; k < 3; k++) {
                app.geometry.Bounds b = env.nodeBounds(n[k]);
                // Horizontally each label must be clear of all three nodes of that layer.
                assertTrue(l.getOffsetX() + 24 <= b.x || b.x + b.width <= l.getOffsetX(), "label on a node");
            }
        }
        // Two labels in one band must be at least a label width, 24, apart in x so that they do
        // not cover each other.
        assertTrue(Math.abs(labels[0].getOffsetX() - labels[1].getOffsetX()) >= 24, "labels on each other");
    }

    @Test
    void constrainedNodesKeepTheirOrderAndLongEdgesStayInTheirLane() {
        Node[] n = nodes(7);
        Edge[] e = {
            env.createEdge(n[0], n[1]), env.createEdge(n[0], n[2]), env.createEdge(n[1], n[3]),
            env.createEdge(n[0], n[3]), env.createEdge(n[4], n[5]), env.createEdge(n[5], n[6]),
            env.createEdge(n[2], n[6])};
        // n0 to n3 go to lane a and n4 to n6 to lane b through the Rank provider.
        Rank a = new Rank(0);
        Rank b = new Rank(1);
        GroupMap lanes = new GroupMap();
        for (int i = 0; i < 7; i++) {
            lanes.set(n[i], i < 4 ? a : b);
        }
        env.addDataProvider(Rank.KEY, lanes);
        // n2 must stand left of n1 in their layer
        final app.graph.Settings order = new app.graph.Settings();
        app.graph.Node c1 = order.createNode();
        app.graph.Node c2 = order.createNode();
        // The edge c2 -> c1 in the sequence graph puts n2 before n1; ids maps layout nodes to
        // sequence nodes, and the predicate returns that map for any key.
        order.createEdge(c2, c1);
        final java.util.Map ids = new java.util.HashMap();
        ids.put(n[1], c1);
        ids.put(n[2], c2);
        order.addDataProvider(SequenceConstraintKeys.id2NodeKey, new app.util.Predicate() {
            public Object get(Object key) {
                return ids;
            }
        });
        env.addDataProvider(NodeKeys.settingsKey, new app.util.Predicate() {
            public Object get(Object key) {
                return order;
            }
        });
        new LayeredLayouter().doLayout(env);

        assertLayered(env);
        assertEquals(7, env.nodeCount());
        assertTrue(env.getCenterX(n[2]) < env.getCenterX(n[1]));
        // laneEnd becomes lane a's right side and laneStart lane b's left side; lane a must end
        // before lane b starts.
        double laneEnd = Double.NEGATIVE_INFINITY;
        double laneStart = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 7; i++) {
            app.geometry.Bounds box = env.nodeBounds(n[i]);
            if (i < 4) {
                laneEnd = Math.max(laneEnd, box.x + box.width);
            } else {
                laneStart = Math.min(laneStart, box.x);
            }
        }
        assertTrue(laneEnd < laneStart, "lane a lies left of lane b");
        // the long edge 0->3 runs through a dummy in layer 1, inside lane a
        Point2[] path = env.getPath(e[3]).toPoints();
        boolean throughLayer = false;
        for (int k = 0; k < path.length; k++) {
            assertTrue(path[k].x < laneStart);
            // A point at n1's centre y shows that the edge passes layer 1, and every point must
            // stay left of lane b.
            throughLayer |= path[k].y == env.getCenterY(n[1]);
        }
        assertTrue(throughLayer);
    }

    @Test
    void aLongEdgeRunsInsideItsLaneWhereTheOrderingPutItsDummyBehindAnotherLane() {
        // the lane-b nodes, created first, lead their layers while these are ordered, so the
        // dummy of the long edge 2->4 is ordered behind node 1 of lane b
        Node[] n = nodes(5);
        Edge[] e = {
            env.createEdge(n[0], n[1]), env.createEdge(n[2], n[3]), env.createEdge(n[3], n[4]),
            env.createEdge(n[2], n[4])};
        Rank a = new Rank(0);
        Rank b = new Rank(1);
        GroupMap lanes = new GroupMap();
        for (int i = 0; i < 5; i++) {
            // n0 and n1 form lane b and the other three lane a; 2->4 spans two layers.
            lanes.set(n[i], i < 2 ? b : a);
        }
        env.addDataProvider(Rank.KEY, lanes);
        new LayeredLayouter().doLayout(env);

        assertLayered(env);
        // laneStart is lane b's left side; the long edge must have bends, and all its points must
        // lie left of it.
        double laneStart = Math.min(env.nodeBounds(n[0]).x, env.nodeBounds(n[1]).x);
        Point2[] path = env.getPath(e[3]).toPoints();
        assertTrue(path.length > 2);
        for (int k = 0; k < path.length; k++) {
            assertTrue(path[k].x < laneStart, "the edge 2->4 of lane a runs through lane b");
        }
    }

    @Test
    void aLaneIsAsWideAsTheChainsOfItsLongEdgesNeed() {
        // in layer 1 of lane a, the dummies of the parallel edges 0->2 stand the port distance
        // apart, more than the spacing, and node 4 follows them
        Node[] n = nodes(7);
        env.createEdge(n[0], n[1]);
        env.createEdge(n[0], n[2]);
        env.createEdge(n[0], n[2]);
        env.createEdge(n[1], n[2]);
        env.createEdge(n[3], n[4]);
        env.createEdge(n[4], n[2]);
        env.createEdge(n[5], n[6]);
        Rank a = new Rank(0);
        Rank b = new Rank(1);
        GroupMap lanes = new GroupMap();
        for (int i = 0; i < 7; i++) {
            lanes.set(n[i], i < 5 ? a : b);
        }
        env.addDataProvider(Rank.KEY, lanes);
        // LayoutSettings(null, 2) is handed to the layout through its key for any lookup.
        env.addDataProvider(LayoutSettings.KEY, new app.util.Predicate() {
            public Object get(Object key) {
                return new LayoutSettings(null, 2);
            }
        });
        new LayeredLayouter().doLayout(env);

        assertLayered(env);
        // The right side of each lane-a node, x + 30, must not pass the left side of either lane-b
        // node.
        for (int i = 0; i < 5; i++) {
            assertTrue(env.nodeBounds(n[i]).x + 30 <= Math.min(env.nodeBounds(n[5]).x, env.nodeBounds(n[6]).x),
                "lane a reaches into lane b");
        }
    }

    @Test
    void parallelLongEdgesKeepTheCloserPortDistance() {
        Node[] n = nodes(5);
        Edge[] e = {
            env.createEdge(n[0], n[1]), env.createEdge(n[1], n[2]), env.createEdge(n[0], n[2]),
            env.createEdge(n[0], n[2]), env.createEdge(n[0], n[3]), env.createEdge(n[3], n[4])};
        env.addDataProvider(LayoutSettings.KEY, new app.util.Predicate() {
            public Object get(Object key) {
                return new LayoutSettings(null, 2);
            }
        });
        new LayeredLayouter().doLayout(env);

        assertLayered(env);
        // the two edges 0->2 pass layer 1 side by side; their ports are 6 apart at node 0 and
        // 7.5 apart at node 2, and the chains keep the smaller distance
        Point2[] first = env.getPath(e[2]).toPoints();
        Point2[] second = env.getPath(e[3]).toPoints();
        // The port distances differ at the two ends, and the points at index 3 of both paths keep
        // the smaller one, 6.
        assertEquals(6, Math.abs(env.getSourcePoint(e[2]).x - env.getSourcePoint(e[3]).x), 1e-9);
        assertEquals(7.5, Math.abs(env.getTargetPoint(e[2]).x - env.getTargetPoint(e[3]).x), 1e-9);
        assertEquals(6, Math.abs(first[3].x - second[3].x), 1e-9);
    }

    @Test
    void sameLayerConstraintFromTheNeighbourKeepsTheNodeBesideIt() {
        Node[] n = nodes(4);
        Edge[] e = {env.createEdge(n[0], n[1]), env.createEdge(n[1], n[2]), env.createEdge(n[1], n[3])};
        // Edge 1->3 has weight 0 and the others weight 1; nodes get the ids id0 to id3 through the
        // node id provider.
        GroupMap weights = new GroupMap();
        GroupMap ids = new GroupMap();
        for (int i = 0; i < 4; i++) {
            ids.set(n[i], "id" + i);
        }
        weights.setDouble(e[0], 1.0);
        weights.setDouble(e[1], 1.0);
        weights.setDouble(e[2], 0.0);
        env.addDataProvider(layout.routing.RoutingKeys.ROUTING_KEY, weights);
        env.addDataProvider(b.f.grouping.HierarchyKeys.NODE_ID, ids);
        // node 1 asks for node 3 in its own layer (kind 0)
        final GroupMap constraints = new GroupMap();
        // The map is keyed by node id and holds a list of constraints per node; a predicate that
        // ignores its key hands it out.
        LinkedChain list = new LinkedChain();
        list.add(new PortConstraint(Integer.valueOf(0), ids.get(n[3]), null, null));
        constraints.set(ids.get(n[1]), list);
        env.addDataProvider(EdgeEditor.nodeMapKey, new app.util.Predicate() {
            public Object get(Object key) {
                return constraints;
            }
        });
        new LayeredLayouter().doLayout(env);

        assertLayered(env);
        // n3 ends in n1's layer, while n2, reached by a weight-1 edge, lies below it.
        assertEquals(env.getCenterY(n[1]), env.getCenterY(n[3]));
        assertTrue(env.getCenterY(n[1]) < env.getCenterY(n[2]));
    }
}
