/*
 * Unit checks of the layered layout's bookkeeping over an Environment and its
 * LayeredLayouter.Data. They cover the layer indexes in node data as layers are inserted and
 * removed, the data that edges made from an original edge take over, the reversal of an edge and
 * its path, placing a label block between node spans, and port offsets measured from a node
 * centre. node and edge create elements and attach fresh data so that the classes under test find
 * it.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.*;

import app.geom.Point2;
import app.geometry.Environment;
import app.geometry.PortGroupKeys;
import app.graph.Edge;
import app.graph.GroupMap;
import app.graph.LinkedChain;
import app.graph.Node;

import org.junit.jupiter.api.Test;

class LayeredDataTest {

    private final Environment env = new Environment();
    private final LayeredLayouter.Data data = new LayeredLayouter.Data();
    private final ObstacleChecker items = new ObstacleChecker(env, data);

    /**
     * Every node is 30 by 20 and carries NodeInfo of type 0.
     */
    private Node node() {
        Node n = env.createNode();
        env.setSize(n, 30, 20);
        data.setNodeData(n, new NodeInfo((byte) 0));
        return n;
    }

    private Edge edge(Node s, Node t) {
        Edge e = env.createEdge(s, t);
        data.setEdgeData(e, new EdgeInfo(env, e, null, false, true, true, EdgeInfo.Descriptor.PLAIN));
        return e;
    }

    @Test
    void insertedAndRemovedLayersRenumberTheirNodes() {
        LayeredGraph layers = new LayeredGraph(data);
        Layer top = layers.createLayer((byte) 0, 0);
        Layer bottom = layers.createLayer((byte) 0, 1);
        Node a = node();
        Node b = node();
        Node c = node();
        top.add(a);
        bottom.add(b);
        bottom.add(c);
        assertEquals(1, data.getNodeData(c).level());

        // Inserting a type-2 layer at index 1 moves bottom to index 2 and rewrites the layer index
        // of its nodes, while nodes above keep theirs.
        Layer middle = layers.createLayer((byte) 2, 1);
        assertEquals(2, bottom.index());
        assertEquals(2, data.getNodeData(b).getLayerIndex());
        assertEquals(0, data.getNodeData(a).getLayerIndex());
        // A proxy created in the middle layer takes that layer's index 1 and its type 2.
        Node proxy = items.createProxy(middle, null);
        assertEquals(1, data.getNodeData(proxy).getLayerIndex());
        assertEquals(2, data.getNodeData(proxy).getType());

        // Removing the middle layer moves bottom back to 1 and renumbers c.
        middle.remove();
        assertEquals(1, bottom.index());
        assertEquals(1, data.getNodeData(c).getLayerIndex());
        // A third layer is added with no nodes; LayerUpdater.finish leaves two of the three
        // layers, and the new one is the only layer without nodes.
        layers.createLayer((byte) 0, 2);
        new LayerUpdater(false).finish(layers);
        assertEquals(2, layers.size());
    }

    @Test
    void newEdgesCarryTheOriginalsDataOnlyAtFlaggedEndsAndFollowReversal() {
        Node a = node();
        Node b = node();
        Node d = node();
        Edge e = edge(a, b);
        GroupMap sourceGroups = new GroupMap();
        // The original edge e gets source group s and a south port constraint at its source end.
        sourceGroups.set(e, "s");
        env.addDataProvider(PortGroupKeys.SOURCE_PORT_GROUP_KEY, sourceGroups);
        app.geometry.NodeInfo south = app.geometry.NodeInfo.create((byte) 2, true);
        items.setPortConstraint(e, true, south);

        // upper is flagged at its source end and takes e's source group and port; lower is not, so
        // it gets neither, but it still records e as its original edge.
        Edge upper = items.createEdge(a, d, e, true, false);
        Edge lower = items.createEdge(d, b, e, false, true);
        assertEquals("s", data.getEdgeData(upper).getSourceGroupId());
        assertSame(south, data.getEdgeData(upper).getSourcePort());
        assertNull(data.getEdgeData(lower).getSourceGroupId());
        assertNull(data.getEdgeData(lower).getSourcePort());
        assertSame(e, data.getEdgeData(lower).getOriginalEdge());

        // against the original: its source end is the original's target end
        Edge back = items.createReversedEdge(d, a, e, false, true);
        assertTrue(data.getEdgeData(back).isReversed());
        assertEquals("s", data.getEdgeData(back).getTargetGroupId());
        assertSame(south, data.getEdgeData(back).getTargetPort());

        // e's bends run from below a down to 50,90, just above b, which is centred at 50,100.
        LinkedChain path = new LinkedChain();
        path.add(new Point2(0, 10));
        path.add(new Point2(0, 40));
        path.add(new Point2(50, 40));
        path.add(new Point2(50, 90));
        env.setCenter(b, 50, 100);
        env.setPath(e, path);
        EdgeReverser reverser = new EdgeReverser();
        // Reversing swaps the ends, marks the data as reversed, moves source group and port to the
        // target side and reverses the bend order, so the old last point 50,90 comes first.
        reverser.reverse(env, data, e);
        assertSame(b, e.source());
        assertTrue(data.getEdgeData(e).isReversed());
        assertEquals("s", data.getEdgeData(e).getTargetGroupId());
        assertSame(south, data.getEdgeData(e).getTargetPort());
        assertEquals(new Point2(50, 90), env.getPath(e).toPoints()[0]);
        // A second reversal undoes all of it: a is the source again and the bends are back in
        // order, with 0,40 second.
        reverser.reverse(env, data, e);
        assertSame(a, e.source());
        assertFalse(data.getEdgeData(e).isReversed());
        assertEquals(new Point2(0, 40), env.getPath(e).toPoints()[1]);
    }

    @Test
    void labelBlockSearchesDownwardFromAboveAllNodes() {
        Node v = node();
        app.geometry.Label label = new app.geometry.Label(
            new app.geometry.LabelModel(app.geometry.LabelModel.MIDDLE, app.geometry.LabelModel.ON_EDGE, 0, false), 20, 10);
        java.util.ArrayList labels = new java.util.ArrayList();
        labels.add(label);
        GroupMap labelMap = new GroupMap();
        labelMap.set(v, labels);
        // The router gets 5 and 5 and the label map; the single label is 20 wide.
        PortRouter router = new PortRouter(5, 5, labelMap);
        // searching from 200 down to 0 over nodes at [0, 30] and [100, 130]: the first free gap
        // below 200 is the one above 130
        BlockPlacer block = new BlockPlacer(v, data, new Point2(0, 50), new Point2(200, 50), false, router, null);
        assertTrue(block.isVisible());
        assertTrue(block.place(new double[]{0, 30, 100, 130}));
        // Searching from 200, the label ends 5 short of the start, so its offset x is 200 - 20 - 5
        // = 175.
        block.setOffset(50);
        assertEquals(200 - 20 - 5, label.getOffsetX());
        // Starting at 90, in the gap between the two node spans, gives 90 - 20 - 5 = 65.
        BlockPlacer inner = new BlockPlacer(v, data, new Point2(0, 50), new Point2(90, 50), false, router, null);
        assertTrue(inner.place(new double[]{0, 30, 100, 130}));
        inner.setOffset(50);
        assertEquals(90 - 20 - 5, label.getOffsetX());
    }

    @Test
    void edgeOffsetsReadPortsRelativeToTheNodeCentre() {
        Node v = node();
        Node w = node();
        env.setLocation(v, 500, 500);
        Edge up = edge(v, w);
        Edge down = edge(v, w);
        // Only up is registered as a same-layer edge of v; the ports are set relative to v's
        // centre at 500,500.
        data.getNodeData(v).addSameLayerEdge(up);
        env.getEdgeLayout(up).setSourcePoint(new Point2(-8, -4));
        env.getEdgeLayout(down).setSourcePoint(new Point2(7, 3));
        // the port above the centre counts for source ports; the out-edges give the largest x
        assertEquals(-8, PortSpacing.computeEdgeOffset(v, env, true, data, true));
        assertEquals(7, PortSpacing.computeEdgeOffset(v, env, false, data, false));
    }
}
