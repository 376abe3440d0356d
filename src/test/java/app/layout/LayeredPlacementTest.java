/*
 * Tests of layered placement: whether a label block placer is visible, connector layers made when
 * edges share a target group, and end points set on same-layer edges. All tests share one
 * Environment and one LayeredLayouter.Data. The node and edge helpers register NodeInfo and
 * EdgeInfo in that data as each element is created, so layers, routers and orderers built later
 * can find them. Nodes made in earlier tests or loop passes stay in the shared environment.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.*;

import app.geom.Point2;
import app.geometry.Environment;
import app.geometry.PortGroupKeys;
import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.GroupMap;
import app.graph.Node;

import java.util.Comparator;

import org.junit.jupiter.api.Test;

class LayeredPlacementTest {

    private final Environment env = new Environment();
    private final LayeredLayouter.Data data = new LayeredLayouter.Data();
    private final ObstacleChecker items = new ObstacleChecker(env, data);

    /**
     * Makes a 30 by 20 node centred at (x, 0), so its sides lie 15 left and right of x and every
     * node sits on y 0.
     */
    private Node node(double x) {
        Node n = env.createNode();
        env.setSize(n, 30, 20);
        env.setCenter(n, x, 0);
        data.setNodeData(n, new NodeInfo((byte) 0));
        return n;
    }

    /**
     * The reversed flag is passed straight into the EdgeInfo, which lets a test run the same graph
     * with both values.
     */
    private Edge edge(Node s, Node t, boolean reversed) {
        Edge e = env.createEdge(s, t);
        data.setEdgeData(e, new EdgeInfo(env, e, null, reversed, true, true, EdgeInfo.Descriptor.PLAIN));
        return e;
    }

    @Test
    void aLabelBlockWithoutRouterOrLabelsIsInvisible() {
        Node v = node(0);
        // With neither a router nor labels, the placer reports itself invisible.
        BlockPlacer bare = new BlockPlacer(v, data, new Point2(0, 50), new Point2(200, 50), true, null, null);
        assertFalse(bare.isVisible());
        // A router on its own is not enough: with labels still null, the placer stays invisible.
        BlockPlacer unlabelled = new BlockPlacer(v, data, new Point2(0, 50), new Point2(200, 50), true,
            new PortRouter(5, 5, new GroupMap()), null);
        assertFalse(unlabelled.isVisible());
    }

    @Test
    void groupedEdgesAreRoutedWithoutALayerUpdater() {
        Node a = node(0);
        Node b = node(50);
        Node c = node(0);
        GroupMap groups = new GroupMap();
        // Both edges get the same target group "t" at c; the provider is added before routing so
        // the router can read it.
        groups.set(edge(a, c, false), "t");
        groups.set(edge(b, c, false), "t");
        env.addDataProvider(PortGroupKeys.TARGET_EDGE_GROUP_KEY, groups);
        LayeredGraph layers = new LayeredGraph(data);
        // a and b share layer 0 and c gets layer 1, so both grouped edges cross the same gap.
        layers.createLayer((byte) 0, 0).add(a);
        layers.getLayer(0).add(b);
        layers.createLayer((byte) 0, 1).add(c);

        EdgeRouter router = new EdgeRouter();
        router.setLaneTable(new OrderAssigner());
        router.route(env, layers, data, items, null, null, null);
        // one connector layer between the two, holding the connector both edges run through
        assertEquals(3, layers.size());
        assertEquals(1, layers.getLayer(1).getNodes().size());
        // After routing, c has a single incoming edge, so both grouped edges reach it through the
        // one connector.
        assertEquals(1, c.inDegree());
    }

    /** Sets the point of each edge to a dummy at the side of v that faces the dummy's other node. */
    private static final class SideOrderer extends AbstractNodeOrderer {
        public void layout(Environment env, LayeredGraph layers, Link link, ObstacleChecker items) {
            run(env, layers, link, items);
        }

        protected void processNode(Node v, Comparator topToBottom, Comparator bottomToTop,
                                   Environment env, Link link, ObstacleChecker items) {
            // Edges whose far node has node data are skipped, so only edges to nodes without
            // NodeInfo get a point.
            for (EdgeIterator it = v.edges(); it.ok(); it.next()) {
                Edge e = it.edge();
                if (link.getNodeData(e.opposite(v)) != null) {
                    continue;
                }
                // The offset is half the 30 wide node, so a node at 0 gets its right side (15, 0)
                // and the node at 100 gets its left side (85, 0).
                Point2 p = new Point2(env.getCenterX(v) + (env.getCenterX(v) == 0 ? 15 : -15), 0);
                if (e.source() == v) {
                    env.setSourcePoint(e, p);
                } else {
                    env.setTargetPoint(e, p);
                }
            }
        }
    }

    @Test
    void aSameLayerEdgeTakesThePointsSetAtItsOwnEnds() {
        // The same checks run with the edge's reversed flag off and then on; the expected points
        // stay the same either way.
        for (boolean reversed : new boolean[]{false, true}) {
            Node a = node(0);
            Node b = node(100);
            Edge e = edge(a, b, reversed);
            // The edge is recorded as a same-layer edge on both its end nodes, and both nodes are
            // put in layer 0.
            data.getNodeData(a).addSameLayerEdge(e);
            data.getNodeData(b).addSameLayerEdge(e);
            LayeredGraph layers = new LayeredGraph(data);
            layers.createLayer((byte) 0, 0).add(a);
            layers.getLayer(0).add(b);

            new SideOrderer().layout(env, layers, data, items);
            // The source point comes from a's side and the target point from b's side, whatever
            // the reversed flag says.
            assertEquals(new Point2(15, 0), env.getSourcePoint(e), "reversed " + reversed);
            assertEquals(new Point2(85, 0), env.getTargetPoint(e), "reversed " + reversed);
        }
    }
}
