/*
 * Feeds a small GraphML string to the Deserializer with a creator that records, for every edge,
 * the directedness, the current key scope and the source and target port data it is handed just
 * before the edge is created. The first read checks the document's undirected default, an edge's
 * own directed attribute and a named source port. The second, with the port name changed, must end
 * with a DeserializationException naming the unknown port.
 */
package app.graphml.deserial;

import static org.junit.jupiter.api.Assertions.*;

import app.graph.Edge;
import app.graph.Node2;
import app.graph.Settings;
import app.graphml.KeyScope;
import app.graphml.NodeData;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class DocumentReaderTest {

    /**
     * An empty marker type; every port the creator makes is one of these, so the test can spot it
     * arriving in createEdge.
     */
    static class Port implements NodeData {
    }

    /** Records what the creator is told for each edge. */
    static class RecordingCreator extends PassThroughCreator {
        final List<Object> seen = new ArrayList<>();

        public Edge createEdge(DeserializationContext ctx, Node2 s, NodeData sp, Node2 t, NodeData tp) {
            // Directedness comes from the context's BooleanPropertyMap service and the scope from
            // a lookup key; both are read before super creates the edge.
            BooleanPropertyMap properties = (BooleanPropertyMap) ctx.getService(BooleanPropertyMap.class);
            seen.add(List.of(properties.get(CreationPropertyKeys.EDGE_DIRECTEDNESS),
                    ctx.lookup("y.io.graphml.input.DeserializationProperties.CURRENT_SCOPE"),
                    sp == null ? "none" : sp, tp == null ? "none" : tp));
            return super.createEdge(ctx, s, sp, t, tp);
        }

        public NodeData createPort(DeserializationContext ctx, Node2 node) {
            return new Port();
        }
    }

    @Test
    void edgesGetDirectednessScopeAndPortsBeforeCreation() throws Exception {
        String xml = "<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\">"
                + "<graph id=\"G\" edgedefault=\"undirected\">"
                + "<node id=\"a\"><port name=\"p\"/></node><node id=\"b\"/>"
                + "<edge source=\"a\" target=\"b\" sourceport=\"p\"/>"
                + "<edge source=\"b\" target=\"a\" directed=\"true\"/>"
                + "</graph></graphml>";
        Settings graph = new Settings();
        RecordingCreator creator = new RecordingCreator();
        new Deserializer().deserialize(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), graph, creator);

        assertEquals(2, graph.nodeCount());
        assertEquals(2, graph.edgeCount());
        List<?> first = (List<?>) creator.seen.get(0), second = (List<?>) creator.seen.get(1);
        assertSame(EdgeDirectedness.UNDIRECTED, first.get(0));
        assertSame(KeyScope.EDGE, first.get(1));
        // The port declared as p on node a arrives as the Port made in createPort.
        assertTrue(first.get(2) instanceof Port);
        assertEquals("none", first.get(3));
        // The directed attribute on the second edge overrides the undirected default.
        assertSame(EdgeDirectedness.DIRECTED, second.get(0));

        // Only the referenced name changes; node a still declares p, so q cannot be found.
        String unknownPort = xml.replace("sourceport=\"p\"", "sourceport=\"q\"");
        assertEquals("Unknown port q of node a", assertThrows(DeserializationException.class,
                () -> new Deserializer().deserialize(new ByteArrayInputStream(unknownPort.getBytes(StandardCharsets.UTF_8)),
                        new Settings(), creator)).getMessage());
    }
}
