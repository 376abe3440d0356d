/*
 * Drives helper stages of the layered layout on hand-built graphs: NodeMerger with port groups,
 * OrientationStore on a stored box map, and the apply and restore pair of
 * SequenceConstraintBuilder. All tests share one Environment, a LayeredLayouter.Data record for
 * each node and edge, an ObstacleChecker and a LayeredGraph over that data; node and edge create
 * elements and register their data so the stages find it. A stage passed to merge runs while the
 * merged graph exists, so its assertions see that state, and the assertions after merge see what
 * was restored.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.*;

import app.geometry.Bounds;
import app.geometry.Environment;
import app.geometry.PortGroupKeys;
import app.graph.Edge;
import app.graph.GraphEvent;
import app.graph.GroupMap;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LayeredConstraintTest {

    private final Environment env = new Environment();
    private final LayeredLayouter.Data data = new LayeredLayouter.Data();
    private final ObstacleChecker items = new ObstacleChecker(env, data);
    private final LayeredGraph layers = new LayeredGraph(data);

    /**
     * Every node is 30 by 20, carries NodeInfo of type 0 with the given lane (null allowed) and is
     * added to the given layer.
     */
    private Node node(Layer layer, Rank lane) {
        Node n = env.createNode();
        env.setSize(n, 30, 20);
        data.setNodeData(n, new NodeInfo((byte) 0));
        data.getNodeData(n).setRank(lane);
        layer.add(n);
        return n;
    }

    private Edge edge(Node s, Node t) {
        Edge e = env.createEdge(s, t);
        data.setEdgeData(e, new EdgeInfo(env, e, null, false, true, true, EdgeInfo.Descriptor.PLAIN));
        return e;
    }

    /** Runs the merger with port groups given by sources and targets; stage sees the merged graph. */
    private void merge(GroupMap sources, GroupMap targets, LayoutStage stage) {
        env.addDataProvider(PortGroupKeys.SOURCE_PORT_GROUP_KEY, sources);
        env.addDataProvider(PortGroupKeys.TARGET_PORT_GROUP_KEY, targets);
        // A predicate that ignores its key hands out the port state, so every lookup gets the same
        // object built on the shared data.
        final PortState state = new PortState(data);
        env.addDataProvider(Config.PORT_STATE_KEY, new app.util.Predicate() {
            public Object get(Object key) {
                return state;
            }
        });
        new NodeMerger(stage).apply(env, layers, data, items);
    }

    @Test
    void mergeProxiesTakeTheLaneOfTheNodeTheyMergeAt() {
        // a, b in lane A feed r in lane B by the in-edge group t; r feeds c, d in lane C by the
        // out-edge group s
        Rank laneA = new Rank(0);
        Rank laneB = new Rank(1);
        Rank laneC = new Rank(2);
        Node a = node(layers.createLayer((byte) 0, 0), laneA);
        Node b = node(layers.getLayer(0), laneA);
        Node r = node(layers.createLayer((byte) 0, 1), laneB);
        Node c = node(layers.createLayer((byte) 0, 2), laneC);
        Node d = node(layers.getLayer(2), laneC);
        GroupMap sources = new GroupMap();
        GroupMap targets = new GroupMap();
        targets.set(edge(a, r), "t");
        targets.set(edge(b, r), "t");
        sources.set(edge(r, c), "s");
        sources.set(edge(r, d), "s");
        final List lanes = new ArrayList();
        merge(sources, targets, (env, g, link, items) -> {
            // The merged graph has two more layers than the three built here. The nodes in layers
            // of non-zero type are the proxies, and both must take r's lane B, not lane A or lane
            // C of the edges they group.
            assertEquals(5, g.layerCount());
            for (int i = 0; i < g.layerCount(); i++) {
                for (NodeCursor nc = g.getLayer(i).getNodes().nodes(); nc.ok(); nc.next()) {
                    if (g.getLayer(i).type() != 0) {
                        lanes.add(link.getNodeData(nc.node()).getRank());
                    }
                }
            }
        });

        assertEquals(List.of(laneB, laneB), lanes);
        // After the stage the added layers and proxies are gone: three layers and the four
        // original edges remain.
        assertEquals(3, layers.layerCount());
        assertEquals(4, env.edgeCount());
    }

    @Test
    void theLayerInsertedBeforeTheFirstLayerIsTakenOutAgain() {
        // a and b reach r from its own layer, the first one, by the in-edge group t
        Layer first = layers.createLayer((byte) 0, 0);
        Node r = node(first, null);
        Node a = node(first, null);
        Node b = node(first, null);
        GroupMap targets = new GroupMap();
        targets.set(edge(a, r), "t");
        targets.set(edge(b, r), "t");
        final int[] merged = new int[1];
        // The stage records the layer count of the merged graph, which gains one layer inserted
        // before the first.
        merge(new GroupMap(), targets, (env, g, link, items) -> merged[0] = g.layerCount());

        // Afterwards the inserted layer is removed: the original layer is again at index 0, r's
        // layer index is 0 again, and only the three nodes remain.
        assertEquals(2, merged[0]);
        assertEquals(1, layers.layerCount());
        assertSame(first, layers.getLayer(0));
        assertEquals(0, data.getNodeData(r).getLayerIndex());
        assertEquals(3, env.nodeCount());
    }

    @Test
    void aMirroredMaskZeroReflectsTheStoredBoxes() {
        // One box spanning x 0 to 4 is stored under the horizontal routing key.
        GroupMap boxes = new GroupMap();
        boxes.set("n", new Bounds(0, 0, 4, 2));
        env.setMap(layout.routing.RoutingKeys.HORIZONTAL, boxes);
        OrientationStore store = new OrientationStore();
        store.storeOrientation(env, (byte) 0, 1);

        // The map now under the key holds a mirrored box: the span 0 to 4 becomes -4 to 0, and y
        // is kept.
        Bounds box = (Bounds) env.getMap(layout.routing.RoutingKeys.HORIZONTAL).get("n");
        assertEquals(-4, box.getX(), 1e-9);
        assertEquals(0, box.getY(), 1e-9);
        // Restoring puts back the very map object that was stored.
        store.restoreOrientation(env);
        assertSame(boxes, env.getMap(layout.routing.RoutingKeys.HORIZONTAL));
    }

    @Test
    void restoringTheSequenceGraphDropsTheIdsAndNodesOfOneCallOnly() {
        // node g of the layout, id "g", stands for the elements x and y; the sequence graph holds
        // x -> b
        Node g = env.createNode();
        Node b = env.createNode();
        GroupMap ids = new GroupMap();
        ids.set(g, "g");
        ids.set(b, "b");
        env.addDataProvider(app.geometry.GraphKeys.nodeIdKey, ids);
        // Group g stands for the elements x and y; the second slot of its pair is left null.
        ArrayList elements = new ArrayList(List.of("x", "y"));
        GroupMap pairs = new GroupMap();
        pairs.set(g, new Object[]{elements, null});
        final Settings order = new Settings();
        Node x = order.createNode();
        Node nb = order.createNode();
        order.createEdge(x, nb);
        final Map id2node = new HashMap();
        id2node.put("x", x);
        id2node.put("b", nb);
        // The sequence graph's id map holds x and b; applying constraints adds an entry and a node
        // for g, which restoring must remove again.
        order.addDataProvider(SequenceConstraintKeys.id2NodeKey, new app.util.Predicate() {
            public Object get(Object key) {
                return id2node;
            }
        });
        order.addDataProvider(SequenceConstraintKeys.headTailKey, new GroupMap());
        env.addDataProvider(NodeKeys.settingsKey, new app.util.Predicate() {
            public Object get(Object key) {
                return order;
            }
        });
        final List removed = new ArrayList();
        // Records each node about to be removed from the sequence graph.
        order.addListener(ev -> {
            if (ev.getType() == GraphEvent.PRE_NODE_REMOVAL) {
                removed.add(ev.getSource());
            }
        });
        SequenceConstraintBuilder builder = new SequenceConstraintBuilder();

        // Two passes with one builder check that restore removes only the node and id of the
        // latest apply and keeps x, b and their edge each time.
        for (int pass = 0; pass < 2; pass++) {
            builder.applyConstraints(env, pairs, false);
            Object created = id2node.get("g");
            assertNotNull(created);
            removed.clear();
            builder.restoreGraph(env);

            assertEquals(List.of(created), removed, "pass " + pass);
            assertEquals(Map.of("x", x, "b", nb), id2node, "pass " + pass);
            assertEquals(2, order.nodeCount());
            assertEquals(1, order.edgeCount());
        }
    }
}
