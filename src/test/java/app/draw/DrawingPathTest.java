/*
 * Tests that each edge drawing runs its path through the given bends, ends it on the borders of
 * both nodes, and places arrows at those ends. connect builds a new three-node graph and stores it
 * in static fields. Each test must therefore call connect before the helpers that read graph, a
 * and b. onBorder and distance measure a path against a node box and a point.
 */
package app.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.Edge;
import app.graph.Node;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import org.junit.jupiter.api.Test;

/**
 * The drawn path of an edge in each drawing, from its ports and bends, clipped at the node
 * borders, with its arrows.
 */
class DrawingPathTest {
    /** Three 40 x 40 nodes; edge a -> b gets the drawing and the bends. */
    static Graph graph;
    /**
     * Shared by the helpers; every connect call replaces them.
     */
    static Node a, b, c;

    static Connector connect(Connector drawing, double[] bends) {
        graph = new Graph();
        a = graph.createNode(0, 0);
        b = graph.createNode(300, 0);
        c = graph.createNode(150, 200);
        for (Node n : new Node[] {a, b, c})
            graph.setSize(n, 40, 40);
        graph.createEdge(a, c);
        Edge e = graph.createEdge(a, b, drawing);
        for (int i = 0; i < bends.length; i += 2)
            drawing.addPoint(bends[i], bends[i + 1]);
        // Confirms the graph holds the same drawing for the new edge, so the bends added above
        // reach the path being tested.
        assertEquals(drawing, graph.routeOf(e));
        return drawing;
    }

    static boolean onBorder(Anchor2 box, Point2D p) {
        Rectangle2D r = new Rectangle2D.Double(box.getX(), box.getY(), box.getWidth(), box.getHeight());
        // p must lie inside the box grown by 0.01 on each side but not inside the box shrunk by
        // 0.01, which is a 0.02-wide band on the border. For a at (0,0) with size 40 x 40, (40,35)
        // passes and (20,20) fails.
        return new Rectangle2D.Double(r.getX() - 0.01, r.getY() - 0.01, r.getWidth() + 0.02, r.getHeight() + 0.02).contains(p)
            && !new Rectangle2D.Double(r.getX() + 0.01, r.getY() + 0.01, r.getWidth() - 0.02, r.getHeight() - 0.02).contains(p);
    }

    static double distance(GeneralPath path, double x, double y) {
        double best = Double.MAX_VALUE;
        double[] c = new double[6];
        double px = 0, py = 0;
        // With flatness 0.5, curves are flattened into line segments at most 0.5 off the curve, so
        // results for curved drawings can be off by that much.
        for (PathIterator it = path.getPathIterator(null, 0.5); !it.isDone(); it.next()) {
            // A MOVETO starts a new subpath, so no segment is measured from the previous point,
            // but px and py still move to its coordinates.
            if (it.currentSegment(c) != PathIterator.SEG_MOVETO)
                best = Math.min(best, Line2D.ptSegDist(px, py, c[0], c[1], x, y));
            px = c[0];
            py = c[1];
        }
        return best;
    }

    static void assertEndsOnBorders(Connector drawing) {
        Point2D s = drawing.getSourcePoint();
        Point2D t = drawing.getTargetPoint();
        assertTrue(onBorder(graph.getAnchor(a), s), "source end " + s);
        assertTrue(onBorder(graph.getAnchor(b), t), "target end " + t);
        assertTrue(distance(drawing.path, s.getX(), s.getY()) < 0.01 && distance(drawing.path, t.getX(), t.getY()) < 0.01);
    }

    /**
     * Bends at (100,80) and (240,80), below the centre line y=20 of a and b.
     */
    static final double[] BENDS = {100, 80, 240, 80};

    @Test
    void pathsRunThroughTheBendsAndEndOnTheNodeBorders() {
        Connector[] drawings = {new CurvedConnector2(), new SplineConnector(), new PolyLine()};
        for (Connector d : drawings) {
            connect(d, BENDS);
            assertEndsOnBorders(d);
            for (int i = 0; i < BENDS.length; i += 2)
                assertTrue(distance(d.path, BENDS[i], BENDS[i + 1]) < 1.0, d.getClass().getSimpleName() + " misses a bend");
        }
        // the straight polyline leaves a at x = 40 on the line (20,20)-(100,80)
        Connector straight = connect(new CurvedConnector2(), BENDS);
        // The segment from (20,20) to (100,80) has slope 0.75, so it crosses x=40 at y = 20 + 20 *
        // 0.75 = 35.
        assertEquals(40, straight.getSourcePoint().getX(), 1e-6);
        assertEquals(35, straight.getSourcePoint().getY(), 1e-6);
    }

    @Test
    void smoothedPolylineCutsTheCornersAndArcPassesItsHandle() {
        CurvedConnector2 smooth = (CurvedConnector2) connect(new CurvedConnector2(), BENDS);
        smooth.setCurved(true);
        assertEndsOnBorders(smooth);
        assertTrue(distance(smooth.path, 170, 80) < 0.5);
        // The smoothed path passes (170,80), the middle of the straight run between the bends, but
        // stays more than 5 units from the corner bend (100,80).
        assertTrue(distance(smooth.path, 100, 80) > 5, "corner is smoothed");

        CurvedConnector arc = (CurvedConnector) connect(new CurvedConnector(), new double[0]);
        assertEndsOnBorders(arc);
        arc.getSourcePoint();
        Link handle = arc.first();
        assertEquals(1, arc.pointCount());
        assertTrue(distance(arc.path, handle.x, handle.y) < 1.0);
        // Both centres lie on y=20, so a handle more than 10 units off that line shows that the
        // arc curves.
        assertTrue(Math.abs(handle.y - 20) > 10, "arc bends away from the straight line");
    }

    @Test
    void arrowsSitAtTheClippedEndsPointingIntoTheNodes() {
        Connector d = connect(new CurvedConnector2(), BENDS);
        d.setTargetArrow(ArrowType.DELTA);
        d.setSourceArrow(ArrowType.STANDARD);
        d.updatePath();
        // The transform maps the arrow's local origin to its tip, and the boolean chooses the end:
        // false for the target, true for the source.
        Point2D tip = d.getArrowTransform(d.path, ArrowType.DELTA, 0, false).transform(new Point2D.Double(0, 0), null);
        assertEquals(0, d.getTargetPoint().distance(tip), 1e-3);
        Point2D back = d.getArrowTransform(d.path, ArrowType.DELTA, 0, false).transform(new Point2D.Double(-10, 0), null);
        // Local (-10,0) lies behind the tip. The last segment climbs from (240,80) toward b's
        // centre (320,20), so the arrow body lies left of the tip and below it.
        assertTrue(back.getX() < tip.getX() && back.getY() > tip.getY(), "arrow body lies on the path side");
        Point2D stip = d.getArrowTransform(d.path, ArrowType.STANDARD, 0, true).transform(new Point2D.Double(0, 0), null);
        assertEquals(0, d.getSourcePoint().distance(stip), 1e-3);
    }
}
