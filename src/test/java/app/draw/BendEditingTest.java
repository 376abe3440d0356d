package app.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Rectangle2D;
import org.junit.jupiter.api.Test;

/**
 * Editing an edge's bends through its drawing, hit tests and bounds.
 */
class BendEditingTest {
    static final double[] BENDS = DrawingPathTest.BENDS;

    @Test
    void addMoveRemoveAndClearBends() {
        Connector d = DrawingPathTest.connect(new CurvedConnector2(), BENDS);
        Link b0 = d.first();
        Link b1 = d.last();
        // (70, 57.5) lies on segment 1, from the source end (40,35) to the first bend
        assertEquals(1, d.findSegment(70, 57.5));
        Link added = d.addPointAt(70, 57.5);
        assertSame(added, d.getLink(0));
        assertSame(b0, d.getLink(1));
        assertTrue(DrawingPathTest.distance(d.path, 70, 57.5) < 0.01);
        assertEquals(2, d.findSegment(90, 72));

        b1.setPosition(240, 200);
        assertEquals(0, d.findSegment(170, 80));
        assertEquals(3, d.findSegment(170, 140));
        Rectangle2D bounds = new Rectangle2D.Double(0, 0, -1, -1);
        d.expandBounds(bounds);
        assertTrue(bounds.contains(240, 199) && bounds.contains(21, 21) && bounds.contains(319, 21));

        assertSame(added, d.remove(added));
        assertNull(d.remove(added));
        assertEquals(2, d.pointCount());
        while (d.hasHandles())
            d.removePoint(d.first());
        assertTrue(d.containsPoint(170, 20));
        assertTrue(d.intersectsRect(new Rectangle2D.Double(160, 10, 5, 20)));
        assertTrue(!d.intersectsRect(new Rectangle2D.Double(160, 40, 5, 20)));
    }

    @Test
    void newBendGoesBetweenTheEndsOfTheHitSegmentInEveryDrawing() {
        // last segment, from the second bend to the target end
        PolyLine poly = (PolyLine) DrawingPathTest.connect(new PolyLine(), BENDS);
        Link last = poly.findHandleAt(270, 57.5);
        assertSame(last, poly.getLink(2));
        // first segment
        Link first = poly.findHandleAt(70, 57.5);
        assertSame(first, poly.getLink(0));

        SplineConnector spline = (SplineConnector) DrawingPathTest.connect(new SplineConnector(), BENDS);
        spline.getSourcePoint();
        java.awt.geom.Point2D t = spline.getTargetPoint();
        Link end = spline.addPointAt(t.getX() - 1, t.getY() + 0.75);
        assertSame(end, spline.getLink(2));
        // a point of the span between the two bends (100,80) and (240,80)
        spline = (SplineConnector) DrawingPathTest.connect(new SplineConnector(), BENDS);
        spline.getSourcePoint();
        double[] c = new double[6];
        for (java.awt.geom.PathIterator it = spline.path.getPathIterator(null); !it.isDone() && c[0] < 170; it.next())
            it.currentSegment(c);
        assertEquals(2, spline.findSegment(c[0], c[1]));
        Link middle = spline.addPointAt(c[0], c[1]);
        assertSame(middle, spline.getLink(1));
    }

    @Test
    void selfLoopBendIsHitOnTheLoop() {
        Graph graph = new Graph();
        app.graph.Node n = graph.createNode(0, 0);
        graph.setSize(n, 40, 40);
        CurvedConnector2 loop = new CurvedConnector2();
        graph.createEdge(n, n, loop);
        // a new self-loop gets its bend above the node, 10 + height above the centre
        loop.getSourcePoint();
        assertEquals(1, loop.pointCount());
        assertEquals(-30, loop.first().y, 1e-9);
        // the loop is the circle through the centre (20,20) and the bend (20,-30)
        assertEquals(1, loop.findSegment(45, -5));
        assertEquals(0, loop.findSegment(20, -5));

        // the configurable edge with the self-loop router and hit tester tells the side of the loop
        java.util.Map tools = new java.util.HashMap();
        tools.put(CustomConfiguration.RouteSelector.class, new EdgeRouter());
        tools.put(CustomConfiguration.HitTester.class, new EdgeHitTester());
        CustomConfiguration.getFactory().addConfiguration("loop", tools);
        CustomConfiguration custom = new CustomConfiguration();
        custom.setConfiguration("loop");
        graph.createEdge(n, n, custom);
        assertEquals(1, custom.findSegment(45, -5));
        assertEquals(2, custom.findSegment(-5, -5));
        assertEquals(0, custom.findSegment(20, 10));
        assertTrue(custom.containsPoint(20, -30));
    }
}
