/*
 * Reads the gml-loss.gml resource with GmlReader, writes it with GmlWriter to a temporary file and
 * reads that file again into a fresh Graph. It then checks what survives the round trip: the
 * node's second fill colour and outline width and type, the fixed-height arc edge and the
 * quad-curve edge's straightness. Each reader and writer is given its URL by setUrl before start
 * is called with the graph.
 */
package app.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.draw.Anchor2;
import app.draw.CurvedConnector;
import app.draw.Graph;
import app.draw.QuadCurveLine;
import app.graph.Edge;
import app.graph.format.GmlReader;
import app.graph.format.GmlWriter;
import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Written GML holds the node and edge graphics that the GML reader takes.
 */
class GmlWriteTest {
    @TempDir
    File dir;

    @Test
    void roundTripKeepsSecondFillOutlineArcAndStraightness() throws Exception {
        Graph graph = new Graph();
        GmlReader reader = new GmlReader();
        reader.setUrl(GmlWriteTest.class.getResource("gml-loss.gml"));
        reader.start(graph);
        File file = new File(dir, "out.gml");
        GmlWriter writer = new GmlWriter();
        writer.setUrl(file.toURI().toURL());
        writer.start(graph);
        // The written arc keeps the point the curve passes through, and the text check pins its
        // coordinates.
        assertTrue(Files.readString(file.toPath()).contains("point [ x 60.0 y -5.5 ]"), "the arc's point is the one it runs through");

        Graph back = new Graph();
        GmlReader again = new GmlReader();
        again.setUrl(file.toURI().toURL());
        again.start(back);
        Anchor2 node = back.getAnchor(back.nodes().node());
        assertEquals(Color.blue, node.getFillColor2());
        assertEquals(2f, node.getLineStyle().getLineWidth());
        assertEquals(1, node.getLineStyle().getLineType());
        // Edges are taken by array position: the first is the arc, the second the quad curve.
        Edge[] edges = back.getEdgeArray();
        CurvedConnector arc = (CurvedConnector) back.routeOf(edges[0]);
        assertEquals(CurvedConnector.MODE_FIXED_HEIGHT, arc.getMode());
        assertEquals(15.5f, arc.getHeight());
        assertEquals(0.25, ((QuadCurveLine) back.routeOf(edges[1])).getStraightness());
    }
}
