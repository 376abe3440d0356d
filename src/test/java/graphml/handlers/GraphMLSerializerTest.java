/*
 * Reads small.graphml into an Environment with GraphMLSerializer and checks node boxes, the edge
 * path and its ports, the group hierarchy and a custom label key. A second test writes the graph,
 * reads it into a new graph and compares the two node by node in cursor order. It then counts key
 * declarations and group tags in the written text. The last test expects broken resources to end
 * in DeserializationException with fixed messages.
 */
package graphml.handlers;

import static org.junit.jupiter.api.Assertions.*;

import app.geometry.Environment;
import app.geometry.EdgePath;
import app.geometry.MutableNodeLayout;
import app.graph.Edge;
import app.graph.GroupMap;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.Settings;
import app.graphml.deserial.DefaultNodeHandler;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.Deserializer;
import b.f.grouping.Grouping;
import b.f.grouping.HierarchyKeys;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class GraphMLSerializerTest {

    /** Reads the "label" key into a map through a DefaultNodeHandler. */
    static class LabelSerializer extends GraphMLSerializer {
        /**
         * The callback sets each event's value from getNode().getNodeValue(). The results are read
         * back per graph node through getMapping.
         */
        final DefaultNodeHandler labels = new DefaultNodeHandler(event -> event.setValue(event.getNode().getNodeValue()));

        /**
         * Calls super first so the default input handlers stay in place. It then adds the label
         * handler, but only for elements whose attr.name is label.
         */
        protected void configureInputHandlers(Settings graph, Deserializer reader) {
            super.configureInputHandlers(graph, reader);
            reader.addElementListener(event -> {
                if ("label".equals(event.getElement().getAttribute("attr.name"))) {
                    event.addItem(labels);
                }
            });
        }
    }

    /**
     * Registers the three hierarchy maps before reading. The Grouping checks below read group
     * membership from this graph.
     */
    static Environment groupedGraph() {
        Environment graph = new Environment();
        graph.addDataProvider(HierarchyKeys.NODE_ID, new GroupMap());
        graph.addDataProvider(HierarchyKeys.PARENT_NODE_ID, new GroupMap());
        graph.addDataProvider(HierarchyKeys.GROUP_NODE, new GroupMap());
        return graph;
    }

    static InputStream resource(String name) {
        // This is an absolute path, resolved from the classpath root.
        return GraphMLSerializerTest.class.getResourceAsStream("/graphml/" + name);
    }

    /**
     * Lists nodes in cursor order. Tests match nodes across graphs by their index in this list.
     */
    static List<Node2> nodes(Settings graph) {
        List<Node2> list = new ArrayList<>();
        for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
            list.add(c.node());
        }
        return list;
    }

    /**
     * Compares as one list so a failure shows all four values at once.
     */
    static void assertBox(double x, double y, double w, double h, MutableNodeLayout box) {
        assertEquals(List.of(x, y, w, h), List.of(box.getX(), box.getY(), box.getWidth(), box.getHeight()));
    }

    @Test
    void readsGeometryPathsGroupsAndData() throws IOException {
        Environment graph = groupedGraph();
        LabelSerializer io = new LabelSerializer();
        io.read(graph, resource("small.graphml"));

        List<Node2> nodes = nodes(graph);
        assertEquals(4, nodes.size());
        assertEquals(1, graph.edgeCount());
        // Nodes come in file order: a, b, the group g, and its child c.
        Node2 a = nodes.get(0), b = nodes.get(1), g = nodes.get(2), c = nodes.get(3);
        assertBox(10, 20, 30, 40, graph.getBox(a));
        assertBox(20, 130, 30, 30, graph.getBox(c));

        Edge e = graph.edges().edge();
        assertSame(a, e.source());
        assertSame(b, e.target());
        EdgePath path = graph.getEdgeLayout(e);
        // The path has two points, the second at (115, 80). The source port is at x 15 and the
        // target port at x -15.
        assertEquals(2, path.pointCount());
        assertEquals(115, path.getPoint(1).getX());
        assertEquals(80, path.getPoint(1).getY());
        assertEquals(15, path.getSourcePoint().getX());
        assertEquals(-15, path.getTargetPoint().getX());

        Grouping grouping = new Grouping(graph);
        assertTrue(grouping.isGroupNode(g));
        assertFalse(grouping.isGroupNode(a));
        assertSame(g, grouping.getParent(c));
        assertNull(grouping.getParent(a));

        assertEquals("first", io.labels.getMapping().get(a));
        assertEquals("none", io.labels.getMapping().get(b));
    }

    @Test
    void writtenGraphReadsBackEqual() throws IOException {
        Environment graph = groupedGraph();
        GraphMLSerializer io = new GraphMLSerializer();
        io.read(graph, resource("small.graphml"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        io.write(graph, out);
        // Keeps the written text so the markup can be counted at the end.
        String text = out.toString(StandardCharsets.UTF_8);

        Environment copy = groupedGraph();
        io.read(copy, new ByteArrayInputStream(out.toByteArray()));

        List<Node2> nodes = nodes(graph), copied = nodes(copy);
        assertEquals(nodes.size(), copied.size());
        Grouping grouping = new Grouping(graph), copiedGrouping = new Grouping(copy);
        for (int i = 0; i < nodes.size(); i++) {
            MutableNodeLayout box = graph.getBox(nodes.get(i));
            assertBox(box.getX(), box.getY(), box.getWidth(), box.getHeight(), copy.getBox(copied.get(i)));
            assertEquals(grouping.isGroupNode(nodes.get(i)), copiedGrouping.isGroupNode(copied.get(i)));
            Node2 parent = grouping.getParent(nodes.get(i));
            // Parents are compared by index. For a top-level node both sides give -1, since
            // indexOf(null) finds nothing in a list without null.
            assertEquals(parent == null ? -1 : nodes.indexOf(parent), copied.indexOf(copiedGrouping.getParent(copied.get(i))));
        }
        Edge e = graph.edges().edge(), f = copy.edges().edge();
        assertEquals(nodes.indexOf(e.source()), copied.indexOf(f.source()));
        assertEquals(nodes.indexOf(e.target()), copied.indexOf(f.target()));
        EdgePath path = graph.getEdgeLayout(e), copiedPath = copy.getEdgeLayout(f);
        assertEquals(path.pointCount(), copiedPath.pointCount());
        for (int i = 0; i < path.pointCount(); i++) {
            // Points, source and target are compared with equals, so written coordinates must read
            // back exactly.
            assertEquals(path.getPoint(i), copiedPath.getPoint(i));
        }
        assertEquals(path.getSourcePoint(), copiedPath.getSourcePoint());
        assertEquals(path.getTargetPoint(), copiedPath.getTargetPoint());

        // keys are declared once, the group is tagged once, its child sits in a nested graph
        assertEquals(2, text.split("<key ").length - 1);
        // split gives one more piece than there are matches. So the key count is pieces minus 1,
        // and a length of 2 here means a single group tag.
        assertEquals(2, text.split("yfiles.foldertype=\"group\"").length);
        assertTrue(text.contains("<graph id=\"n2:\""));
    }

    @Test
    void brokenDocumentsEndInDeserializationException() {
        GraphMLSerializer io = new GraphMLSerializer();
        // Each broken file fails in its own way: a node without an id, a reference to an unknown
        // node id x, and XML the parser cannot read, whose message begins with SAX error.
        assertEquals("Missing attribute id in element node", assertThrows(DeserializationException.class,
                () -> io.read(groupedGraph(), resource("missing-id.graphml"))).getMessage());
        assertEquals("Unknown node id x", assertThrows(DeserializationException.class,
                () -> io.read(groupedGraph(), resource("unknown-end.graphml"))).getMessage());
        assertTrue(assertThrows(DeserializationException.class,
                () -> io.read(groupedGraph(), resource("malformed.graphml"))).getMessage().startsWith("SAX error"));
    }
}
