/*
 * Drives GraphView through its hit test, its stack of input modes, its graph property and the
 * painting of its canvas. Each test gets fresh fields, since JUnit 5 makes a new instance per test
 * method: nodes a and b, the edge between them and a bend at (15,60). Mouse gestures are given in
 * pixels, so tests that move the origin or zoom must convert them to world coordinates to predict
 * the result.
 */
package app.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.graph.Edge;
import app.graph.Node;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import org.junit.jupiter.api.Test;

/** The view's hit test, its stack of modes and its graph property. */
class ViewTest {
    Graph graph = new Graph();

    Node a = graph.createNode(0, 0);

    Node b = graph.createNode(100, 0);

    Edge e = graph.createEdge(a, b);

    /**
     * addPoint returns the bend's Link, which the tests compare by identity and watch being moved
     * by drags.
     */
    Link bend = graph.routeOf(e).addPoint(15, 60);

    @Test
    void hitTestFindsNodesBeforeBendsBeforeEdges() {
        GraphView view = new GraphView(graph);
        // (10,10) lies inside node a at (0,0), so the node is found although the edge starts there
        // too.
        assertSame(a, view.hitTest(10, 10).getNode());
        HitResult onBend = view.hitTest(18, 57);
        assertSame(bend, onBend.getLink());
        assertSame(e, onBend.getEdge());
        HitResult onEdge = view.hitTest(65, 37.5);
        assertSame(e, onEdge.getEdge());
        assertNull(onEdge.getLink());
        // (60,200) is far below both nodes and the bend, so neither a node nor an edge is
        // reported.
        HitResult none = view.hitTest(60, 200);
        assertFalse(none.isNodeHit() || none.isEdgeHit());
    }

    @Test
    void theModeBeforeResumesWhenTheLastOneIsUninstalled() {
        GraphView view = new GraphView(graph);
        // The editor tool is installed first; the pan tool installed after it receives the next
        // gesture instead.
        new EditorTool(view);
        PanTool pan = new PanTool();
        pan.install(view);
        // Dragging from (15,60) to (25,70) pans by 10 each way, moving the origin to (-10,-10)
        // while the bend stays where it is.
        Mouse.gesture(view, MouseEvent.BUTTON1, 15, 60, 25, 70);
        assertEquals(new Point2D.Double(-10, -10), view.getOrigin());
        assertEquals(new app.geom.Point2(15, 60), bend.getPosition());

        pan.uninstall();
        // pixel (25,70) is world (15,60): the press selects the bend and the drag moves it
        Mouse.gesture(view, MouseEvent.BUTTON1, 25, 70, 35, 75);
        // The editor's drag of (10,5) pixels moves the bend by the same amount, since zoom is
        // still 1.
        assertEquals(new app.geom.Point2(25, 65), bend.getPosition());
        assertEquals(new Point2D.Double(-10, -10), view.getOrigin());
    }

    @Test
    void theEditToolSelectsThePressedNodeAloneAndDragsIt() {
        GraphView view = new GraphView(graph);
        new EditorTool(view);
        // b is already selected; pressing on a selects a alone, so the drag moves only a, by 20 in
        // x, and b stays at 100.
        graph.setSelected(b, true);
        Mouse.gesture(view, MouseEvent.BUTTON1, 10, 10, 30, 15);
        assertEquals(20, graph.getAnchor(a).getX());
        assertEquals(100, graph.getAnchor(b).getX());
    }

    @Test
    void settingTheGraphTellsItsListeners() {
        GraphView view = new GraphView(graph);
        List seen = new ArrayList();
        // Only the old graph is recorded, so the list shows exactly one change from the first
        // graph.
        view.addPropertyChangeListener("Graph2D", ev -> seen.add(ev.getOldValue()));
        Graph other = new Graph();
        view.setGraph(other);
        assertEquals(List.of(graph), seen);
        assertSame(other, view.getGraph());
    }

    @Test
    void theCanvasPaintsTheGraphAndOverlaysThroughTheTransform() {
        GraphView view = new GraphView(graph);
        // With origin (-10,-10) and zoom 2, world (x, y) maps to pixel ((x + 10) * 2, (y + 10) *
        // 2).
        view.setOrigin(-10, -10);
        view.setZoom(2);
        view.addOverlay(new ColoredPath(new Rectangle(100, 40, 10, 10), Color.green, null));
        JComponent canvas = view.getCanvasComponent();
        // The canvas must have a size before paint, or it has no area to draw into.
        canvas.setSize(300, 150);
        BufferedImage image = new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        canvas.paint(g);
        g.dispose();
        int white = Color.white.getRGB();
        // world (15,15), inside node a, is pixel (50,50); world (105,45) in the overlay is (230,110)
        assertFalse(image.getRGB(50, 50) == white);
        assertEquals(Color.green.getRGB(), image.getRGB(230, 110));
        // Pixel (290,10) is world (135,-5), outside node, edge and overlay, so it stays white.
        assertEquals(white, image.getRGB(290, 10));
    }
}
