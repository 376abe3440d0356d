package app.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.geom.Point2;
import app.graph.Edge;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Dragging segments and bends of an orthogonal edge, and making a route orthogonal or
 * dropping its needless bends without a view.
 */
class OrthogonalEditTest {
    Graph graph = new Graph();

    /** Nodes 40 x 40 centred at (20,20) and (220,120); the edge goes right, down, right. */
    Edge edge(double... bends) {
        Edge e = graph.createEdge(graph.createNode(0, 0), graph.createNode(200, 100));
        graph.setSize(e.source(), 40, 40);
        graph.setSize(e.target(), 40, 40);
        for (int i = 0; i < bends.length; i += 2)
            graph.routeOf(e).addPoint(bends[i], bends[i + 1]);
        return e;
    }

    static List route(Connector c) {
        List points = new ArrayList();
        for (int i = 0; i < c.size(); i++)
            points.add(c.getLink(i).getPosition());
        return points;
    }

    static void assertOrthogonal(Graph graph, Edge e) {
        List points = route(graph.routeOf(e));
        points.add(0, graph.sourcePoint(e));
        points.add(graph.targetPoint(e));
        for (int i = 1; i < points.size(); i++) {
            Point2 p = (Point2) points.get(i - 1);
            Point2 q = (Point2) points.get(i);
            assertTrue(p.x == q.x || p.y == q.y, "segment " + p + " " + q);
        }
    }

    @Test
    void draggingTheMiddleSegmentMovesItsBends() {
        Edge e = edge(120, 20, 120, 120);
        GraphView view = new GraphView(graph);
        new OrthogonalEditMode(view);
        Mouse.gesture(view, MouseEvent.BUTTON1, 120, 70, 140, 60, 150, 70);
        assertEquals(List.of(new Point2(150, 20), new Point2(150, 120)), route(graph.routeOf(e)));
        assertOrthogonal(graph, e);
    }

    @Test
    void draggingTheFirstSegmentSplitsItOrMovesThePortAlongTheSide() {
        Edge e = edge(120, 20, 120, 120);
        GraphView view = new GraphView(graph);
        OrthogonalEditMode mode = new OrthogonalEditMode(view);
        // two bends split the segment under the press point
        Mouse.gesture(view, MouseEvent.BUTTON1, 70, 20, 90, 50);
        assertEquals(List.of(new Point2(90, 20), new Point2(90, 50), new Point2(120, 50), new Point2(120, 120)),
            route(graph.routeOf(e)));
        assertOrthogonal(graph, e);

        // without routing around nodes the segment moves with the port, which stays on the node
        Edge f = edge(120, 20, 120, 120);
        mode.getEditor().setRouteAroundNodes(false);
        graph.removeEdge(e);
        Mouse.gesture(view, MouseEvent.BUTTON1, 70, 20, 70, 100);
        assertEquals(List.of(new Point2(120, 40), new Point2(120, 120)), route(graph.routeOf(f)));
        assertEquals(new Point2(20, 40), graph.sourcePoint(f));
        assertOrthogonal(graph, f);
    }

    @Test
    void routesAreMadeOrthogonalAndSimplifiedWithoutAView() {
        Edge e = edge(100, 30);
        Connector c = graph.routeOf(e);
        assertTrue(OrthogonalEdgeEditor.straightenRoute(c));
        assertEquals(List.of(new Point2(100, 20), new Point2(100, 120)), route(c));

        Edge f = edge(80, 20, 80, 20, 80, 120);
        Connector d = graph.routeOf(f);
        assertEquals(4, OrthogonalEdgeEditor.simplifyRoute(d, d.size() + 2));
        assertEquals(List.of(new Point2(80, 20), new Point2(80, 120)), route(d));

        // bends inside the end nodes go, and nothing is added in their place
        Edge g = edge(30, 20, 120, 20, 120, 120, 210, 120);
        OrthogonalEdgeEditor.cleanupRoute(graph.routeOf(g));
        assertEquals(List.of(new Point2(120, 20), new Point2(120, 120)), route(graph.routeOf(g)));
    }

    @Test
    void aPressNearButNotOnABendSplitsTheHitSegmentAtItsEnd() {
        // at zoom 0.25 a bend is hit 20 units away, but only one within 10 units is dragged itself
        Edge e = edge(120, 20, 120, 120);
        GraphView view = new GraphView(graph);
        view.setZoom(0.25);
        new OrthogonalEditMode(view);
        // the middle segment, 16 units below its first bend: its end bend is doubled
        Mouse.gesture(view, MouseEvent.BUTTON1, 30, 9, 45, 19);
        assertEquals(List.of(new Point2(180, 20), new Point2(180, 160), new Point2(120, 160), new Point2(120, 120)),
            route(graph.routeOf(e)));
        assertOrthogonal(graph, e);

        // the last segment, 16 units right of the last bend: the last bend is doubled
        graph.removeEdge(e);
        Edge f = edge(120, 20, 120, 120);
        Mouse.gesture(view, MouseEvent.BUTTON1, 34, 30, 49, 40);
        assertEquals(List.of(new Point2(120, 20), new Point2(120, 160), new Point2(180, 160), new Point2(180, 120)),
            route(graph.routeOf(f)));
        assertOrthogonal(graph, f);
    }

    @Test
    void aDraggedSegmentSnapsToABendNearbyUnlessCtrlIsHeld() {
        Edge e = edge(120, 20, 120, 120);
        Edge other = graph.createEdge(graph.createNode(300, 300), graph.createNode(400, 400));
        graph.routeOf(other).addPoint(153, 315);
        GraphView view = new GraphView(graph);
        new OrthogonalEditMode(view);
        Mouse.gesture(view, MouseEvent.BUTTON1, 120, 70, 150, 70);
        assertEquals(List.of(new Point2(153, 20), new Point2(153, 120)), route(graph.routeOf(e)));

        int ctrl = InputEvent.CTRL_DOWN_MASK;
        Mouse.send(view, MouseEvent.MOUSE_PRESSED, 153, 70, MouseEvent.BUTTON1, ctrl);
        Mouse.send(view, MouseEvent.MOUSE_DRAGGED, 151, 70, MouseEvent.NOBUTTON, ctrl);
        Mouse.send(view, MouseEvent.MOUSE_RELEASED, 151, 70, MouseEvent.BUTTON1, ctrl);
        assertEquals(List.of(new Point2(151, 20), new Point2(151, 120)), route(graph.routeOf(e)));
    }
}
