/*
 * Tests an EdgeEndpointTool that records, for each edge, the side of its source or target node
 * beside which an end bend was dropped. Each test builds a two-node edge with one bend under each
 * node and installs the tool with notifyChanged captured into changed. It then drives the tool
 * with mouse gestures and reads the recorded sides from the sources and targets maps.
 */
package app.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.geometry.NodeInfo;
import app.graph.Edge;
import app.graph.GroupMap;
import app.graph.Node;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Dragging an edge's end bend beside a side of its node records that side. */
class EdgeEndpointTest {
    Graph graph = new Graph();

    GroupMap sources = new GroupMap();

    GroupMap targets = new GroupMap();

    List changed = new ArrayList();

    /** Nodes 40 x 40 at (0,0) and (200,0); bends below each. */
    Edge edge() {
        Node s = graph.createNode(0, 0);
        Node t = graph.createNode(200, 0);
        graph.setSize(s, 40, 40);
        graph.setSize(t, 40, 40);
        Edge e = graph.createEdge(s, t);
        graph.routeOf(e).addPoint(20, 100);
        graph.routeOf(e).addPoint(220, 100);
        return e;
    }

    GraphView view() {
        GraphView view = new GraphView(graph);
        // The anonymous subclass keeps the tool's behaviour and also records each edge passed to
        // notifyChanged.
        new EdgeEndpointTool(view, sources, targets) {
            protected void notifyChanged(Edge edge) {
                changed.add(edge);
            }
        };
        return view;
    }

    @Test
    void theFirstBendDraggedEastOfTheSourceRecordsEast() {
        Edge e = edge();
        GraphView view = view();
        Mouse.gesture(view, MouseEvent.BUTTON1, 20, 100, 50, 60, 80, 20);
        // The first bend, dropped at (80,20) to the right of the source box spanning x 0 to 40,
        // records side code 4 for the source and nothing for the target.
        assertEquals(NodeInfo.of((byte) 4), sources.get(e));
        assertNull(targets.get(e));
        assertEquals(List.of(e), changed);
        assertEquals(new app.geom.Point2(80, 20), graph.routeOf(e).first().getPosition());

        // the last bend above the target: north at the target
        Mouse.gesture(view, MouseEvent.BUTTON1, 220, 100, 220, -40);
        // The last bend, dropped at (220,-40) above the target box, records code 1 for the target,
        // and the source's code 4 stays.
        assertEquals(NodeInfo.of((byte) 1), targets.get(e));
        assertEquals(NodeInfo.of((byte) 4), sources.get(e));
    }

    @Test
    void aDropOnTheRecordedSideOrWithSelectedNodesChangesNothing() {
        Edge e = edge();
        GraphView view = view();
        sources.put(e, NodeInfo.of((byte) 2));
        // Moving the first bend from (20,100) to (20,90), with side 2 already recorded for the
        // source, produces no notification.
        Mouse.gesture(view, MouseEvent.BUTTON1, 20, 100, 20, 90);
        assertEquals(List.of(), changed);

        // with a node selected too the drag just moves the selection
        graph.setSelected(e.target(), true);
        Mouse.gesture(view, MouseEvent.BUTTON1, 20, 90, 80, 20);
        assertEquals(NodeInfo.of((byte) 2), sources.get(e));
        // The target node moved by the drag's 60 in x, from 200 to 260, while the recorded source
        // side stayed 2.
        assertEquals(260, graph.getAnchor(e.target()).getX());
    }
}
