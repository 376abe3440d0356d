/*
 * Exercises ArrowDecoder's GML reading and writing on Graph objects. A resource file is read and
 * its nodes, groups and edges are checked one by one; a graph is written to a temporary file and
 * read back into a fresh Graph, and describe turns both graphs into lists of text lines for
 * comparison. Malformed input must raise FormatException with a message that starts with the line
 * number. Inline GML is first written into the per-test directory and then read through its file
 * URL.
 */
package app.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.draw.Anchor2;
import app.draw.ArrowType;
import app.draw.Connector;
import app.draw.CustomConfiguration;
import app.draw.Graph;
import app.draw.ShapeNodeRealizer;
import app.draw.grouping.LabelLayouter;
import app.graph.EdgeIterator;
import app.graph.Node;
import app.graph.NodeCursor;
import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GML engine: reading (job 1), writing that reads back equal (job 2), and its errors.
 */
class GmlTest {
    /**
     * JUnit gives each test its own fresh directory, so file names such as labels.gml, used by two
     * tests, never clash.
     */
    @TempDir
    File dir;

    /**
     * Resources are looked up under /gml on the test class path; a missing name yields null.
     */
    static URL resource(String name) {
        return GmlTest.class.getResource("/gml/" + name);
    }

    /**
     * Collects the nodes in cursor order; tests index the result by position, for example n[0]
     * must be node a of small.gml.
     */
    static Node[] nodes(Graph graph) {
        List list = new ArrayList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
            list.add(nc.node());
        return (Node[]) list.toArray(new Node[0]);
    }

    /** One line per node and edge with everything the GML file holds. */
    static List describe(Graph graph) {
        List lines = new ArrayList();
        LabelLayouter groups = LabelLayouter.getInstance(graph);
        // Nodes are numbered by cursor position so that parents and edge ends can be written as
        // indexes, which stay comparable between two Graph objects whose Node objects differ.
        List order = new ArrayList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
            order.add(nc.node());
        for (int i = 0; i < order.size(); i++) {
            Node n = (Node) order.get(i);
            Anchor2 r = graph.getAnchor(n);
            // The parent index is -1 for a top-level node, because indexOf finds no null in the
            // list.
            lines.add(r.getLabel().getText() + " " + r.getX() + "," + r.getY() + " " + r.getWidth() + "x" + r.getHeight()
                + " " + ((ShapeNodeRealizer) r).getShapeType() + " " + r.getFillColor() + " " + r.getLineColor()
                + " group " + groups.isGroupNode(n) + " in " + order.indexOf(groups.getParentNode(n)));
        }
        for (EdgeIterator ec = graph.edges(); ec.ok(); ec.next()) {
            // The connector's class name is part of the line, so a round trip that changes the
            // kind of edge drawing makes the lists differ; only the first label's text is
            // included.
            Connector c = graph.routeOf(ec.edge());
            // Bend points are appended in order; an edge without bends adds nothing.
            String bends = "";
            for (int i = 0; i < c.pointCount(); i++)
                bends += " (" + c.getLink(i).x + "," + c.getLink(i).y + ")";
            lines.add(order.indexOf(ec.edge().source()) + "->" + order.indexOf(ec.edge().target()) + " " + c.getClass().getSimpleName()
                + " " + c.getSourceArrow() + " " + c.getTargetArrow() + " " + c.getLineStyle().getLineWidth()
                + " " + c.getLineStyle().getLineType() + " " + c.getLinePaint() + " labels " + c.labelCount()
                + (c.labelCount() > 0 ? " " + c.getLabel(0).getText() : "") + bends);
        }
        return lines;
    }

    @Test
    void readsNodesEdgesAndGroups() throws Exception {
        Graph graph = new Graph();
        new ArrowDecoder().read(graph, resource("small.gml"));
        Node[] n = nodes(graph);
        assertEquals(3, n.length);
        assertEquals(2, graph.edgeCount());

        // The first node must come back with the position, size, shape type and both colours that
        // small.gml gives it.
        ShapeNodeRealizer a = (ShapeNodeRealizer) graph.getAnchor(n[0]);
        assertEquals("a", a.getLabel().getText());
        assertEquals(10, a.getX());
        assertEquals(20, a.getY());
        assertEquals(40, a.getWidth());
        assertEquals(30, a.getHeight());
        assertEquals(2, a.getShapeType());
        assertEquals(Color.red, a.getFillColor());
        assertEquals(Color.blue, a.getLineColor());
        // b has no size: the graph's default node size "fixed" gives 300 x 300
        assertEquals(300, graph.getAnchor(n[1]).getWidth());
        assertEquals(300, graph.getAnchor(n[1]).getHeight());

        // n[2] is a group node that contains b, while a has no parent.
        LabelLayouter groups = LabelLayouter.getInstance(graph);
        assertTrue(groups.isGroupNode(n[2]));
        assertSame(n[2], groups.getParentNode(n[1]));
        assertEquals(null, groups.getParentNode(n[0]));

        // The first edge in iteration order carries two bends, diamond and delta arrows, line
        // width 2, line type 1 and a label.
        Connector e = graph.routeOf(graph.edges().edge());
        assertEquals(2, e.pointCount());
        assertEquals(30, e.getLink(0).x);
        assertEquals(100, e.getLink(0).y);
        assertEquals(220, e.getLink(1).x);
        assertSame(ArrowType.DIAMOND, e.getSourceArrow());
        assertSame(ArrowType.DELTA, e.getTargetArrow());
        assertEquals(2f, e.getLineStyle().getLineWidth());
        assertEquals(1, e.getLineStyle().getLineType());
        assertEquals("e1", e.getLabel(0).getText());
        // Reading also records the URL the graph came from.
        assertEquals(graph.getSourceUrl(), resource("small.gml"));
    }

    @Test
    void writtenGraphReadsBackEqual() throws Exception {
        Graph graph = new Graph();
        new ArrowDecoder().read(graph, resource("small.gml"));
        // Quotes and an ampersand in a label make the writer escape the string and the reader undo
        // it; any loss shows up as a difference in describe.
        graph.getAnchor(nodes(graph)[0]).getLabel().setText("say \"hi\" & go");
        File file = new File(dir, "out.gml");
        new ArrowDecoder().write(graph, file.getPath());

        Graph back = new Graph();
        new ArrowDecoder().read(back, file.toURI().toURL());
        assertEquals(describe(graph), describe(back));
        // Writing replaces the graph's source URL, which the read set to the resource, with the
        // written file's URL.
        assertEquals(file.toURI().toURL(), graph.getSourceUrl());
    }

    /** The ends of an edge that do not sit at the node centres keep their offsets (none on a node without size). */
    @Test
    void edgeEndOffsetsReadBack() throws Exception {
        Graph graph = new Graph();
        // point is given the size 0 x 0 so that the second edge starts at a node without size.
        Node a = graph.createNode(0, 0), b = graph.createNode(100, 0), point = graph.createNode(50, 50);
        graph.getAnchor(a).setSize(40, 30);
        graph.getAnchor(point).setSize(0, 0);
        Connector c = graph.routeOf(graph.createEdge(a, b));
        // Start and end are offsets from the node centres: 10, -7.5 from a's centre and -15, 0
        // from b's.
        c.setStart(new app.geom.Point2(10, -7.5));
        c.setEnd(new app.geom.Point2(-15, 0));
        // Only the first edge, a to b, is compared after the read.
        graph.routeOf(graph.createEdge(point, b)).setStart(new app.geom.Point2(0, 3));
        File file = new File(dir, "ends.gml");
        new ArrowDecoder().write(graph, file.getPath());

        Graph back = new Graph();
        new ArrowDecoder().read(back, file.toURI().toURL());
        Connector e = back.routeOf(back.edges().edge());
        assertEquals(c.getStart(), e.getStart());
        assertEquals(c.getEnd(), e.getEnd());
    }

    /** The GML outline is the colour that the node paints and that GraphML writes; none stays none. */
    @Test
    void outlineIsTheNodesOutlineColor() throws Exception {
        File file = new File(dir, "outline.gml");
        // Node 1 gives its outline as a hex colour; node 2 turns the outline off with hasOutline
        // 0.
        Files.write(file.toPath(), "graph [ node [ id 1 graphics [ outline \"#0000FF\" ] ] node [ id 2 graphics [ hasOutline 0 ] ] ]".getBytes(StandardCharsets.UTF_8));
        Graph graph = new Graph();
        new ArrowDecoder().read(graph, file.toURI().toURL());
        Node[] n = nodes(graph);
        // The hex value reads as Color.blue, and a switched-off outline reads as null.
        assertEquals(Color.blue, graph.getAnchor(n[0]).getOutlineColor());
        assertEquals(null, graph.getAnchor(n[1]).getOutlineColor());

        new ArrowDecoder().write(graph, file.getPath());
        Graph back = new Graph();
        new ArrowDecoder().read(back, file.toURI().toURL());
        // After a write and a second read, node 2 still has no line colour, so the written form of
        // a missing outline must read back as null.
        assertEquals(null, back.getAnchor(nodes(back)[1]).getLineColor());
    }

    /**
     * Writes the GML text to bad.gml and returns the message of the FormatException the read must
     * throw; any other outcome fails the test.
     */
    String readError(String gml) throws Exception {
        File file = new File(dir, "bad.gml");
        Files.write(file.toPath(), gml.getBytes(StandardCharsets.UTF_8));
        return assertThrows(FormatException.class, () -> new ArrowDecoder().read(new Graph(), file.toURI().toURL())).getMessage();
    }

    @Test
    void syntaxErrorsAndDanglingEdgesEndInFormatException() throws Exception {
        assertEquals("GML line 6: unterminated string", assertThrows(FormatException.class,
            () -> new ArrowDecoder().read(new Graph(), resource("broken.gml"))).getMessage());
        assertEquals("GML line 4: edge whose source or target is no node", assertThrows(FormatException.class,
            () -> new ArrowDecoder().read(new Graph(), resource("dangling.gml"))).getMessage());
        assertEquals("GML line 2: missing ]", readError("graph [\n node [ id 1 ]"));
        assertEquals("GML line 1: ] without [", readError("graph [ ] ]"));
        assertEquals("GML line 1: value expected after id", readError("graph [ node [ id ] ]"));
        assertEquals("GML line 1: key expected", readError("graph [ 5 ]"));
        // A colour given by name is rejected, and the reported line is the one that holds the fill
        // key.
        assertEquals("GML line 2: Bad color red", readError("graph [ node [ id 1\n graphics [ fill \"red\" ] ] ]"));
        // Two group nodes that name each other by gid form a cycle, which is reported as a node
        // lying inside itself.
        assertEquals("GML line 1: A node cannot lie inside itself",
            readError("graph [ node [ id 1 isGroup 1 gid 2 ] node [ id 2 isGroup 1 gid 1 ] ]"));
    }

    @Test
    void defaultNodeSizeFromLabelsIgnoresKeyCase() throws Exception {
        File file = new File(dir, "labels.gml");
        Files.write(file.toPath(), ("graph [ defaultNodeSize \"labelsize\" defaultNodeInsetsHorizontal 7"
            + " node [ id 1 label \"wide label text\" graphics [ x 0 y 0 h 20 ] ] ]").getBytes(StandardCharsets.UTF_8));
        Graph graph = new Graph();
        new ArrowDecoder().read(graph, file.toURI().toURL());
        Anchor2 r = graph.getAnchor(nodes(graph)[0]);
        // With labelsize as the default node size, the width is the label width plus the
        // horizontal inset on both sides, 2 x 7 = 14, while the explicit h 20 keeps the height.
        assertEquals(r.getLabel().getWidth() + 14, r.getWidth(), 1e-9);
        assertEquals(20, r.getHeight());
    }

    /** Each LabelGraphics list styles its own label, also when the default edge drawing brings labels of its own. */
    @Test
    void labelGraphicsGoToTheirOwnLabels() throws Exception {
        File file = new File(dir, "labels.gml");
        Files.write(file.toPath(), "graph [ node [ id 1 ] node [ id 2 ] edge [ source 1 target 2 LabelGraphics [ text \"a\" ] LabelGraphics [ text \"b\" ] ] ]"
            .getBytes(StandardCharsets.UTF_8));
        Graph graph = new Graph();
        // Two labels on the default connector give every new edge two labels before the read; the
        // two LabelGraphics lists must style labels 0 and 1 and not land on labels added after
        // them.
        Connector defaults = graph.getDefaultConnector();
        defaults.addLabel(defaults.createLabel());
        defaults.addLabel(defaults.createLabel());
        new ArrowDecoder().read(graph, file.toURI().toURL());
        Connector c = graph.routeOf(graph.edges().edge());
        assertEquals("a", c.getLabel(0).getText());
        assertEquals("b", c.getLabel(1).getText());
    }

    /**
     * Java-serializes the value and Base64-encodes the bytes, the text form read from a property's
     * binaryValue key.
     */
    static String serialized(Object value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** A binary style property value is read for the value classes (a colour); an object of another class reads as no value. */
    @Test
    void binaryStyleValuesOnlyOfValueClasses() throws Exception {
        // Registers an empty configuration named gmltest, so that the edge's customconfiguration
        // entry gives a CustomConfiguration, as the cast below requires.
        CustomConfiguration.getFactory().addConfiguration("gmltest", new HashMap());
        File file = new File(dir, "style.gml");
        Files.write(file.toPath(), ("graph [ node [ id 1 ] node [ id 2 ] edge [ source 1 target 2 graphics [ customconfiguration \"gmltest\""
            + " styleproperties [ property [ name \"shadow\" binaryValue \"" + serialized(Color.gray) + "\" ]"
            + " property [ name \"file\" binaryValue \"" + serialized(new File("x")) + "\" ] ] ] ] ]").getBytes(StandardCharsets.UTF_8));
        Graph graph = new Graph();
        new ArrowDecoder().read(graph, file.toURI().toURL());
        CustomConfiguration c = (CustomConfiguration) graph.routeOf(graph.edges().edge());
        // The Color property comes back from its bytes; the File property is of a class that is
        // not read and leaves no value.
        assertEquals(Color.gray, c.getProperty("shadow"));
        assertEquals(null, c.getProperty("file"));
    }
}
