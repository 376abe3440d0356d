/*
 * Checks GraphmlHandler against diagram.graphml, a document stored beside the test class, which
 * sample() describes exactly. The tests read the document and inspect its drawings, compare
 * written output with it character for character, remove serializers to reach the fallback
 * drawings, round-trip smaller graphs for ports, whitespace, table labels and images, add an extra
 * deserializer, and break the document in set ways to check the strict-reading messages. read()
 * creates a LabelLayouter on each fresh graph before reading.
 */
package app.graphml.creation;

import static org.junit.jupiter.api.Assertions.*;

import app.draw.Anchor2;
import app.draw.ArrowType;
import app.draw.Connector;
import app.draw.CurvedConnector2;
import app.draw.EdgeLabel;
import app.draw.Graph;
import app.draw.NodeLabel;
import app.draw.PolyLine;
import app.draw.Port;
import app.draw.PortConstraint;
import app.draw.SplineConnector;
import app.draw.ShapeNodeRealizer;
import app.draw.grouping.LabelLayouter;
import app.graph.Edge;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.ui.GroupNode;
import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class GraphmlHandlerTest {

    /** A shape node with a port, a group with a child, a table node, and three edge kinds with bends and a label. */
    static Graph sample() {
        Graph graph = new Graph();
        // The hierarchy helper for this graph; group creation and parenting go through it.
        LabelLayouter hierarchy = new LabelLayouter(graph);
        ShapeNodeRealizer shape = new ShapeNodeRealizer();
        // Shape type 2 and the line style below are what readsTheDocumentWithItsDrawings expects
        // back: shape type 2, line type 1, line width 2.
        shape.setShapeType((byte) 2);
        shape.setFillColor(Color.orange);
        shape.setLocation(10, 20);
        shape.setSize(60, 40);
        shape.setLineStyle(app.draw.LineStyle.getLineStyle(2, (byte) 1));
        shape.addLabel(new NodeLabel());
        shape.getLabel().setText("shape");
        Node a = graph.createNode(shape);
        // The dot configuration must be registered before setConfiguration names it.
        Port.getFactory().addConfiguration("dot", new java.util.HashMap());
        Port port = new Port();
        port.setConfiguration("dot");
        // A ratio x of 1, read back later through getRatioX().
        port.setGeometry(new PortConstraint(1, 0.5));
        port.setUserData("east");
        shape.addPort(port);

        // The group is created through the hierarchy, then its realizer is replaced by the generic
        // group realizer whose class the read test checks.
        Node group = hierarchy.createGroupNode(graph);
        b.j.a.GenericGroupNodeRealizer groupRealizer = new b.j.a.GenericGroupNodeRealizer();
        groupRealizer.setLocation(200, 0);
        groupRealizer.setSize(150, 120);
        graph.setRealizer(group, groupRealizer);
        Node child = graph.createNode(230, 40);
        // Parenting the child makes the group the parent that the read test expects for the third
        // node.
        hierarchy.setParentNode(child, group);

        GroupNode table = new GroupNode();
        table.setLocation(0, 300);
        // The return values are dropped; the next lines index column 1 and row 0, which must exist
        // by then.
        table.getTableInfo().getColumnTemplate();
        table.getTableInfo().getRowTemplate();
        ((GroupNode.Column) table.getTableInfo().getColumns().get(1)).setWidth(70);
        ((GroupNode.NodeItem) table.getTableInfo().getRows().get(0)).setHeight(45);
        NodeLabel columnLabel = new NodeLabel();
        columnLabel.setText("second");
        // The label is bound to column 1 through ColumnLabelModel, so the reader has to restore
        // that link; the read test checks it with assertSame on the column.
        columnLabel.setModel(new GroupNode.ColumnLabelModel(2), GroupNode.ColumnLabelModel.createParameter(
                (GroupNode.Column) table.getTableInfo().getColumns().get(1), true, 0.5));
        table.addLabel(columnLabel);
        Node t = graph.createNode(table);

        // Every edge starts at node a; edge i has points (100 + i, 150) and (120, 160 + i), so the
        // tests can tell the edges apart after a round trip.
        Connector[] kinds = {new CurvedConnector2(), new PolyLine(), new SplineConnector()};
        Node[] targets = {child, t, group};
        for (int i = 0; i < kinds.length; i++) {
            kinds[i].addPoint(100 + i, 150);
            kinds[i].addPoint(120, 160 + i);
            kinds[i].setTargetArrow(ArrowType.DELTA);
            kinds[i].setLineStyle(app.draw.LineStyle.getLineStyle(1, (byte) 2));
            kinds[i].setLabelText("edge " + i);
            graph.createEdge(a, targets[i], kinds[i]);
        }
        // Binding after the edges exist makes the port the source port of the curved edge, which
        // the last check of readsTheDocumentWithItsDrawings looks for.
        port.bindSourcePort(kinds[0]);
        return graph;
    }

    static String write(GraphmlHandler handler, Graph graph) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        handler.write(graph, out);
        return out.toString(StandardCharsets.UTF_8);
    }

    static Graph read(GraphmlHandler handler, String xml) throws Exception {
        Graph graph = new Graph();
        // The instance is not kept here; readsTheDocumentWithItsDrawings fetches it back with
        // LabelLayouter.getInstance(graph).
        new LabelLayouter(graph);
        handler.read(graph, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return graph;
    }

    static List nodes(Graph graph) {
        List list = new ArrayList();
        // The cursor walks nodes while ok() holds, and the list keeps the graph's order, which the
        // tests index into.
        for (NodeCursor it = graph.nodes(); it.ok(); it.next()) {
            list.add(it.node());
        }
        return list;
    }

    static String document() throws Exception {
        // Loaded as a class resource from this test's package; it is the exact text that sample()
        // must write.
        return new String(GraphmlHandlerTest.class.getResourceAsStream("diagram.graphml").readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void readsTheDocumentWithItsDrawings() throws Exception {
        Graph graph = read(new GraphmlHandler(), document());

        List nodes = nodes(graph);
        // Shape node, group, its child and the table, in that order.
        assertEquals(4, nodes.size());
        LabelLayouter hierarchy = LabelLayouter.getInstance(graph);
        Anchor2 shape = graph.getAnchor((Node) nodes.get(0));
        assertEquals(ShapeNodeRealizer.class, shape.getClass());
        assertEquals(2, ((ShapeNodeRealizer) shape).getShapeType());
        assertEquals(Color.orange, shape.getFillColor());
        assertEquals(60, shape.getWidth());
        assertEquals("shape", shape.getLabel().getText());
        assertEquals(1, shape.portCount());
        assertEquals(1, shape.getPort(0).getGeometry().getRatioX());
        assertEquals("east", shape.getPort(0).getUserData());
        assertEquals(1, shape.getLineStyle().getLineType());
        assertEquals(2, shape.getLineStyle().getLineWidth());
        Node group = (Node) nodes.get(1);
        assertTrue(hierarchy.isGroupNode(group));
        assertEquals(b.j.a.GenericGroupNodeRealizer.class, graph.getAnchor(group).getClass());
        assertSame(group, hierarchy.getParentNode((Node) nodes.get(2)));
        GroupNode table = (GroupNode) graph.getAnchor((Node) nodes.get(3));
        assertEquals(2, table.getTableInfo().getColumns().size());
        assertEquals(70, ((GroupNode.Column) table.getTableInfo().getColumns().get(1)).getWidth());
        assertEquals(45, ((GroupNode.NodeItem) table.getTableInfo().getRows().get(0)).getHeight());
        assertEquals(40, ((GroupNode.NodeItem) table.getTableInfo().getRows().get(1)).getHeight());
        assertEquals("second", table.getLabel().getText());
        // assertSame requires the label's column to be the very column object of the table read
        // back.
        assertSame(table.getTableInfo().getColumns().get(1), GroupNode.ColumnLabelModel.getColumn(table.getLabel()));

        // Edges are expected in creation order, matching the kinds array in sample().
        Class[] kinds = {CurvedConnector2.class, PolyLine.class, SplineConnector.class};
        Edge[] edges = graph.getEdgeArray();
        for (int i = 0; i < edges.length; i++) {
            Connector c = graph.routeOf(edges[i]);
            assertEquals(kinds[i], c.getClass());
            assertEquals(2, c.pointCount());
            assertEquals(100 + i, c.getLink(0).x);
            assertEquals(ArrowType.DELTA, c.getTargetArrow());
            assertEquals(2, c.getLineStyle().getLineType());
            assertEquals("edge " + i, c.getLabel(0).getText());
        }
        assertSame(shape.getPort(0), Port.sourcePort(graph.routeOf(edges[0])));
    }

    @Test
    void writesTheDocumentAndWhatItReadsBackEqual() throws Exception {
        GraphmlHandler handler = new GraphmlHandler();
        // Both the fresh sample and a read-then-write of the document must equal the stored text
        // exactly, so any change to sample() or to the writer's output needs diagram.graphml
        // changed with it.
        assertEquals(document(), write(handler, sample()));
        assertEquals(document(), write(handler, read(handler, document())));
    }

    /** Without their serializers, shape nodes and bezier edges go through the fallback drawings. */
    @Test
    void removedDrawingTypesFallBack() throws Exception {
        GraphmlHandler handler = new GraphmlHandler();
        handler.removeRealizerSerializer(new ShapeNodeSerializer());
        handler.removeRealizerSerializer(new BezierEdgeSerializer());
        String xml = write(handler, sample());
        // Without their serializers, the shape node and the bezier edge are written as fallback
        // elements.
        assertTrue(xml.contains("<y:FallbackNodeRealizer>"));
        assertTrue(xml.contains("<y:FallbackEdgeRealizer>"));

        Graph graph = read(handler, xml);
        ShapeNodeRealizer shape = (ShapeNodeRealizer) graph.getAnchor((Node) nodes(graph).get(0));
        // Through the fallback the fill colour survives but the shape type reads back as 0.
        assertEquals(0, shape.getShapeType());
        assertEquals(Color.orange, shape.getFillColor());
        Connector bezier = graph.routeOf(graph.getEdgeArray()[1]);
        assertEquals(CurvedConnector2.class, bezier.getClass());
        // 161 is the 160 + i of the second point in sample(), with i = 1.
        assertEquals(161, bezier.getLink(1).y);

        // Only the shape serializer is added back; with it, shape type 2 survives the next round
        // trip again.
        handler.addRealizerSerializer(new ShapeNodeSerializer());
        Graph again = read(handler, write(handler, sample()));
        assertEquals(2, ((ShapeNodeRealizer) again.getAnchor((Node) nodes(again).get(0))).getShapeType());
    }

    /** A port without configuration is written without a Graphics element, which would need one. */
    @Test
    void portWithoutConfigurationReadsBack() throws Exception {
        Graph graph = new Graph();
        Port port = new Port();
        port.setGeometry(new PortConstraint(0, 1));
        graph.getAnchor(graph.createNode()).addPort(port);
        GraphmlHandler handler = new GraphmlHandler();
        Graph copy = read(handler, write(handler, graph));
        Port back = copy.getAnchor(copy.nodes().node()).getPort(0);
        assertEquals(null, back.getConfiguration());
        assertEquals(1, back.getGeometry().getRatioY());
    }

    /** Whitespace at the ends of a label and inside an attribute value, and a node without outline, read back as written. */
    @Test
    void whitespaceAndMissingOutlineReadBack() throws Exception {
        Graph graph = new Graph();
        app.draw.GenericNodeRealizer generic = new app.draw.GenericNodeRealizer();
        // XML attribute normalisation turns unescaped tab, carriage return and line feed into
        // spaces, so this value checks that the writer keeps them.
        generic.setStyleProperty("text", "a\tb\r\nc");
        generic.getLabel().setText(" two\nlines\n");
        generic.setOutlineColor(null);
        graph.createNode(generic);
        GraphmlHandler handler = new GraphmlHandler();
        Graph copy = read(handler, write(handler, graph));
        app.draw.GenericNodeRealizer back = (app.draw.GenericNodeRealizer) copy.getAnchor(copy.nodes().node());
        assertEquals(generic.getStyleProperties(), back.getStyleProperties());
        assertEquals(" two\nlines\n", back.getLabel().getText());
        assertEquals(null, back.getOutlineColor());
    }

    /** An edge whose graphics data holds no drawing keeps the graph's default drawing. */
    @Test
    void emptyEdgeDataKeepsTheDefaultDrawing() throws Exception {
        // (?s) lets .*? run across lines, and the lazy match stops at the first closing data tag,
        // so only the first data element with key d2 is emptied; the first edge must then keep the
        // default drawing with no points.
        Graph graph = read(new GraphmlHandler(), document().replaceFirst("(?s)<data key=\"d2\">.*?</data>", "<data key=\"d2\"/>"));
        assertEquals(3, graph.edgeCount());
        assertEquals(0, graph.routeOf(graph.getEdgeArray()[0]).pointCount());
    }

    /** Every column label of a table reads back onto its own column, beside a plain label. */
    @Test
    void tableKeepsEveryColumnLabel() throws Exception {
        Graph graph = new Graph();
        GroupNode table = new GroupNode();
        table.getTableInfo().getColumnTemplate();
        table.getLabel().setText("plain");
        for (int i = 0; i < 2; i++) {
            NodeLabel label = new NodeLabel();
            label.setText("column " + i);
            label.setModel(new GroupNode.ColumnLabelModel(0), GroupNode.ColumnLabelModel.createParameter(
                    (GroupNode.Column) table.getTableInfo().getColumns().get(i), true, 0));
            table.addLabel(label);
        }
        graph.createNode(table);
        GraphmlHandler handler = new GraphmlHandler();
        Graph copy = read(handler, write(handler, graph));
        GroupNode back = (GroupNode) copy.getAnchor(copy.nodes().node());
        // The plain label stays at index 0 and the two column labels follow in order.
        assertEquals(3, back.labelCount());
        assertEquals("plain", back.getLabel(0).getText());
        for (int i = 0; i < 2; i++) {
            assertEquals("column " + i, back.getLabel(i + 1).getText());
            assertSame(back.getTableInfo().getColumns().get(i), GroupNode.ColumnLabelModel.getColumn(back.getLabel(i + 1)));
        }
    }

    /** Two image nodes share one image: it is written once among the resources and read back for both. */
    @Test
    void imagesAreSharedResources() throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        image.setRGB(1, 1, Color.red.getRGB());
        Graph graph = new Graph();
        for (int i = 0; i < 2; i++) {
            app.draw.ImageNodeRealizer realizer = new app.draw.ImageNodeRealizer();
            realizer.setImage(image);
            graph.createNode(realizer);
        }
        String xml = write(new GraphmlHandler(), graph);
        // Splitting on the opening tag gives one more piece than there are tags, so exactly one
        // written resource leaves 1.
        assertEquals(1, xml.split("<y:Resource ").length - 1);

        Graph copy = read(new GraphmlHandler(), xml);
        for (Object node : nodes(copy)) {
            java.awt.image.BufferedImage read = (java.awt.image.BufferedImage) ((app.draw.ImageNodeRealizer) copy.getAnchor((Node) node)).getImage();
            assertEquals(Color.red.getRGB(), read.getRGB(1, 1));
        }
    }

    /** A resource that its own reader does not take goes through the other deserializers, here one the user adds. */
    @Test
    void resourceNotTakenByItsReaderGoesToTheOtherDeserializers() throws Exception {
        Graph graph = new Graph();
        app.draw.ImageNodeRealizer realizer = new app.draw.ImageNodeRealizer();
        realizer.setImage(new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_ARGB));
        graph.createNode(realizer);
        // The regex keeps the first Resource opening tag and replaces its text, up to the next
        // tag, with a Pixel element that the added deserializer below answers.
        String xml = write(new GraphmlHandler(), graph).replaceFirst("(<y:Resource [^>]*>)[^<]*", "$1<y:Pixel/>");
        java.awt.image.BufferedImage pixel = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        GraphmlHandler handler = new GraphmlHandler();
        // The deserializer sets a value only for elements named Pixel and leaves all other events
        // unanswered.
        handler.addDeserializer(event -> {
            if ("Pixel".equals(event.getNode().getLocalName())) {
                event.setValue(pixel);
            }
        });
        Graph copy = read(handler, xml);
        // The very image object the deserializer set must end up on the node.
        assertSame(pixel, ((app.draw.ImageNodeRealizer) copy.getAnchor((Node) nodes(copy).get(0))).getImage());
    }

    /** Strict reading: unknown drawings, missing attributes and bad values end the read with their message. */
    @Test
    void badDocumentsEndInTheReadingException() throws Exception {
        GraphmlHandler strict = new GraphmlHandler() {
            protected void configureDeserializationProperties(app.graph.Settings graph, app.graphml.deserial.Deserializer reader) {
                super.configureDeserializationProperties(graph, reader);
                // Set after super's configuration so this value is the one in force; with it
                // false, the unknown drawing in the first case must end the read with an
                // exception.
                reader.put("y.io.graphml.input.DeserializationProperties.IGNORE_UNKNOWN_REALIZERS", Boolean.FALSE);
            }
        };
        // Each case holds the exact text to find in the document, its replacement and the message
        // the read must end with; the replacements contain no dollar sign or backslash, which
        // replaceFirst would treat as group references and escapes.
        String[][] cases = {
            {"<y:ShapeNode>", "<y:StrangeNode>", "Unknown node realizer StrangeNode"},
            {"<y:Point x=\"100.0\" y=\"150.0\"/>", "<y:Point x=\"100.0\"/>", "Missing attribute y in element Point"},
            {"width=\"60.0\"", "width=\"wide\"", "Bad number wide in attribute width"},
            {"target=\"delta\"", "target=\"feather\"", "Unknown arrow type feather"},
            {"ratioX=\"1.0\" ", "", "Missing attribute ratioX or ratioY in element Geometry"},
            {"width=\"70.0\"", "width=\"wide\"", "Bad data for key d1: For input string: \"wide\""},
            {"<y:Resources/>", "<y:Resources><y:Resource>x</y:Resource></y:Resources>", "Missing attribute id in element Resource"},
        };
        for (String[] c : cases) {
            // Each case starts from an unbroken copy of the document, so each read meets one
            // fault; Pattern.quote makes the search text literal.
            String broken = document().replaceFirst(java.util.regex.Pattern.quote(c[0]), c[1]);
            // Renaming the opening tag alone would leave the XML unbalanced, so the StrangeNode
            // case also renames the first closing ShapeNode tag.
            String xml = c[1].startsWith("<y:Strange") ? broken.replaceFirst("</y:ShapeNode>", "</y:StrangeNode>") : broken;
            Exception e = assertThrows(app.graphml.deserial.DeserializationException.class, () -> read(strict, xml));
            // Both width cases use the value wide: the first hits the shape node's width
            // attribute, the second the table column width stored under key d1, whose message
            // carries the number parser's text.
            assertEquals(c[2], e.getMessage());
        }
    }
}
