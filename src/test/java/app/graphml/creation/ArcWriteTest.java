/*
 * Reads a small GraphML document whose one edge is an arc, writes the graph straight back out with
 * the same handler, and checks the written XML for the point the arc passes through.
 */
package app.graphml.creation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.draw.Graph;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/** An arc edge read and written at once keeps the point it runs through. */
class ArcWriteTest {
    /**
     * Two 40 by 40 shape nodes joined by an arc edge; the key declarations tell the reader which
     * data elements carry node and edge drawings. The stored point is (170,-40), but the test
     * expects y -55 in the output, so the written point is derived from the arc's fixed-ratio
     * height of 60, not copied.
     */
    static final String ARC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\" xmlns:y=\"http://www.yworks.com/xml/graphml\">\n"
        + "  <key id=\"ng\" for=\"node\" yfiles.type=\"nodegraphics\"/>\n"
        + "  <key id=\"eg\" for=\"edge\" yfiles.type=\"edgegraphics\"/>\n"
        + "  <graph id=\"G0\" edgedefault=\"directed\">\n"
        + "    <node id=\"a\"><data key=\"ng\"><y:ShapeNode><y:Geometry x=\"0\" y=\"0\" width=\"40\" height=\"40\"/></y:ShapeNode></data></node>\n"
        + "    <node id=\"b\"><data key=\"ng\"><y:ShapeNode><y:Geometry x=\"300\" y=\"0\" width=\"40\" height=\"40\"/></y:ShapeNode></data></node>\n"
        + "    <edge id=\"e0\" source=\"a\" target=\"b\"><data key=\"eg\"><y:ArcEdge>\n"
        + "      <y:Path sx=\"0.0\" sy=\"0.0\" tx=\"0.0\" ty=\"0.0\"><y:Point x=\"170\" y=\"-40\"/></y:Path>\n"
        + "      <y:Arc type=\"fixedRatio\" height=\"60.0\" ratio=\"1.0\"/>\n"
        + "    </y:ArcEdge></data></edge>\n"
        + "  </graph>\n"
        + "</graphml>\n";

    @Test
    void anArcIsWrittenWithThePointItRunsThrough() throws Exception {
        GraphmlHandler handler = new GraphmlHandler();
        Graph graph = new Graph();
        handler.read(graph, new ByteArrayInputStream(ARC.getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        handler.write(graph, out);
        // centres (20,20) and (320,20) with ratio 1: the arc runs through (170,-55)
        String xml = out.toString(StandardCharsets.UTF_8);
        // The whole XML is the failure message, so a mismatch shows everything that was written.
        assertTrue(xml.contains("<y:Point x=\"170.0\" y=\"-55.0\"/>"), xml);
    }
}
