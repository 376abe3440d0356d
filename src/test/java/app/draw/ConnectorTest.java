package app.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.Edge;
import app.graph.Node;
import java.awt.event.MouseEvent;
import org.junit.jupiter.api.Test;

/**
 * Hit tests on the drawn curve, dragging an arc's handle, drawings read back from a stream.
 */
class ConnectorTest {
    static Graph graph;

    /** Nodes 40 x 40 at (0,0) and the given corner, joined by the drawing. */
    static Edge connect(Connector drawing, double x, double y) {
        graph = new Graph();
        Node a = graph.createNode(0, 0);
        Node b = graph.createNode(x, y);
        graph.setSize(a, 40, 40);
        graph.setSize(b, 40, 40);
        return graph.createEdge(a, b, drawing);
    }

    @Test
    void anArcIsHitOnItsCurveNotOnItsChords() {
        Edge e = connect(new CurvedConnector(), 150, 200);
        GraphView view = new GraphView(graph);
        // centres (20,20) and (170,220), ratio 1: handle (145,82.5), control point (195,45)
        // the arc at a quarter of its way, 14 units off the chord from the source to the handle
        assertEquals(e, view.hitTest(95, 41.875).getEdge());
        // the middle of that chord, 13.6 units off the arc
        assertNull(view.hitTest(82.5, 51.25).getEdge());
    }

    @Test
    void aDraggedArcHandleStaysWhereItWasDropped() {
        CurvedConnector arc = new CurvedConnector();
        connect(arc, 300, 0);
        GraphView view = new GraphView(graph);
        view.setOrigin(0, -100);
        new EditorTool(view);
        // centres (20,20) and (320,20), ratio 1: the handle is at (170,-55), pixel (170,45)
        arc.updatePath();
        assertEquals(new app.geom.Point2(170, -55), arc.first().getPosition());
        Mouse.gesture(view, MouseEvent.BUTTON1, 170, 45, 170, 30, 170, 15);
        arc.updatePath();
        assertEquals(new app.geom.Point2(170, -85), arc.first().getPosition());
        assertTrue(DrawingPathTest.distance(arc.path, 170, -85) < 0.5);
        assertEquals(1.4f, arc.getRatio(), 1e-6);
    }

    @Test
    void drawingsReadBackWithTheirLabelsFlagsStraightnessAndConfiguration() throws Exception {
        QuadCurveLine quad = new QuadCurveLine();
        quad.setStraightness(0.3);
        quad.setLabelText("quad");
        quad.setReversedPathRendering(true);
        QuadCurveLine quadBack = new QuadCurveLine();
        quadBack.readData(StreamTest.in(StreamTest.write(quad)));
        assertEquals(0.3, quadBack.getStraightness());
        assertEquals(1, quadBack.labelCount());
        assertEquals("quad", quadBack.getLabel(0).getText());
        assertTrue(quadBack.isReversedPathRendering());

        CustomConfiguration.getFactory().addConfiguration("i14", new java.util.HashMap());
        CustomConfiguration custom = new CustomConfiguration();
        custom.setConfiguration("i14");
        CustomConfiguration customBack = new CustomConfiguration();
        customBack.readData(StreamTest.in(StreamTest.write(custom)));
        assertEquals("i14", customBack.getConfiguration());
    }
}
