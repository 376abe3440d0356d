/*
 * Writes one graph of two nodes and an edge twice with the same GraphMLWriter, discards the first
 * output and inspects the second. Any namespace or schema declaration carried over from the first
 * write would show up in the second as a duplicate. The text is then parsed namespace-aware to
 * check the root element, the node count and the edge's ends.
 */
package app.graphml.serialize;

import static org.junit.jupiter.api.Assertions.*;

import app.graph.Settings;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class GraphMLWriterTest {

    @Test
    void secondWriteDeclaresNamespacesAndSchemaOnce() throws Exception {
        GraphMLWriter writer = new GraphMLWriter();
        writer.putAttribute("ToplevelNamespaces", Map.of("y", "http://www.yworks.com/xml/graphml"));
        writer.putAttribute("SchemaLocations", Map.of("http://graphml.graphdrawing.org/xmlns", "graphml.xsd"));
        writer.putAttribute("WriteSchemaLocations", Boolean.TRUE);
        Settings graph = new Settings();
        graph.createEdge(graph.createNode(), graph.createNode());
        writer.writeGraph(graph, new StreamXmlWriter(new StringWriter()));
        StringWriter text = new StringWriter();
        writer.writeGraph(graph, new StreamXmlWriter(text));

        String xml = text.toString();
        // Splitting on a marker gives one more piece than the marker has occurrences, so length
        // minus one counts them; the expected 1 means the attribute is declared exactly once.
        assertEquals(1, xml.split("schemaLocation=").length - 1);
        assertEquals(1, xml.split("xmlns:y=").length - 1);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        assertEquals("graphml", root.getLocalName());
        // The namespace-aware lookup counts only elements in the GraphML namespace, so both nodes
        // must be written in it and not merely under the name node.
        assertEquals(2, root.getElementsByTagNameNS("http://graphml.graphdrawing.org/xmlns", "node").getLength());
        Element edge = (Element) root.getElementsByTagNameNS("http://graphml.graphdrawing.org/xmlns", "edge").item(0);
        assertEquals("n0", edge.getAttribute("source"));
        assertEquals("n1", edge.getAttribute("target"));
    }
}
