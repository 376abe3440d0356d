/*
 * Runs the GML and GraphML format modules against a graph built by sample, writing into a
 * temporary directory and reading the file back into another graph. The readers' results are
 * checked by node and edge counts, the label text, the bend count and positions. Image options are
 * stored and read back through the option handler, and a broken GML file shows that a read failure
 * reaches shouldReport instead of being thrown from start.
 */
package app.graph.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.draw.Graph;
import app.graph.Node;
import app.io.FormatException;
import app.io.ImageSettings;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The format modules read a file into the graph they run on and write that graph.
 */
class FormatModuleTest {
    /**
     * JUnit creates a fresh temporary directory for each test and removes it afterwards.
     */
    @TempDir
    File dir;

    /**
     * Three nodes, a label "a" on the first and an edge b to c with one bend; the tests check all
     * of these after reading.
     */
    static Graph sample() {
        Graph graph = new Graph();
        Node a = graph.createNode(10, 20);
        Node b = graph.createNode(100, 20);
        Node c = graph.createNode(50, 90);
        graph.getAnchor(a).getLabel().setText("a");
        graph.createEdge(a, b);
        graph.routeOf(graph.createEdge(b, c)).addPoint(100, 90);
        return graph;
    }

    @Test
    void gmlModulesWriteAndReadTheGraph() throws Exception {
        Graph graph = sample();
        File file = new File(dir, "out.gml");
        GmlWriter writer = new GmlWriter();
        writer.setUrl(file.toURI().toURL());
        writer.start(graph);
        assertTrue(file.isFile());
        // After the write the graph reports no unsaved changes.
        assertFalse(graph.isModified());

        Graph back = new Graph();
        // The target already holds a node, yet three are read, so reading replaces the graph's
        // content.
        back.createNode();
        GmlReader reader = new GmlReader();
        reader.setUrl(file.toURI().toURL());
        reader.start(back);
        assertEquals(3, back.nodeCount());
        assertEquals(2, back.edgeCount());
        assertEquals("a", back.getAnchor(back.nodes().node()).getLabel().getText());
        // Edge index 1 is b to c, the one edge with a bend.
        assertEquals(1, back.routeOf(back.getEdgeArray()[1]).pointCount());
        assertEquals(file.toURI().toURL(), back.getSourceUrl());
    }

    @Test
    void graphmlModulesWriteAndReadTheGraph() throws Exception {
        Graph graph = sample();
        File file = new File(dir, "out.graphml");
        GraphMLWriter writer = new GraphMLWriter();
        writer.setUrl(file.toURI().toURL());
        writer.start(graph);
        assertTrue(file.isFile());

        // without a URL of its own the module uses the graph's source URL
        Graph back = new Graph();
        // The reader has no URL of its own and finds the file only through this one; the counts
        // below need the written content.
        back.setSourceUrl(graph.getSourceUrl());
        new GraphMLReader().start(back);
        assertEquals(3, back.nodeCount());
        assertEquals(2, back.edgeCount());
        assertEquals("a", back.getAnchor(back.nodes().node()).getLabel().getText());
        // The first edge goes from a to b, and b was placed at x 100.
        assertEquals(100, back.getAnchor(back.getEdgeArray()[0].target()).getX());
        assertEquals(1, back.routeOf(back.getEdgeArray()[1]).pointCount());
    }

    @Test
    void imageOptionsGoThroughTheOptionHandlerClamped() {
        GmlWriter module = new GmlWriter();
        module.options.setSizeMode(ImageSettings.CUSTOM_HEIGHT);
        // A width of 0 reads back as 1 and a scaling factor of 0 as 1.0E-7, while the negative
        // margin is kept as set.
        module.options.setCustomWidth(0);
        module.options.setCustomHeight(80);
        module.options.setMargin(-3);
        module.options.setScalingFactor(0);
        module.options.setClipMode(ImageSettings.VIEW_CLIP);
        module.writeLayout(module.getOptions());
        // Fresh options before readLayout prove the asserted values come from the stored layout,
        // not from the old object.
        module.options = new ImageSettings();
        module.readLayout();
        assertEquals(ImageSettings.CUSTOM_HEIGHT, module.options.getSizeMode());
        assertEquals(1, module.options.getCustomWidth());
        assertEquals(80, module.options.getCustomHeight());
        assertEquals(-3, module.options.getMargin());
        assertEquals(1.0E-7, module.options.getScalingFactor());
        assertEquals(ImageSettings.VIEW_CLIP, module.options.getClipMode());
    }

    @Test
    void failedReadIsReportedNotThrown() throws Exception {
        final List problems = new ArrayList();
        GmlReader reader = new GmlReader() {
            // The override records each problem and returns false, so start does not report it
            // further and the test can count it.
            protected boolean shouldReport(Throwable problem) {
                problems.add(problem);
                return false;
            }
        };
        // The broken file is a classpath resource of the tests.
        reader.setUrl(FormatModuleTest.class.getResource("/gml/broken.gml"));
        reader.start(new Graph());
        assertEquals(1, problems.size());
        assertTrue(problems.get(0) instanceof FormatException);
    }
}
