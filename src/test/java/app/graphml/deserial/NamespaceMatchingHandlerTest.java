/*
 * Checks that a handler matching nodes by namespace answers false, rather than failing, for DOM
 * nodes that carry no namespace URI. A namespace-aware parser builds a small tree, and each child
 * of its root is wrapped in a DeserializationEvent and passed to accepts.
 */
package app.graphml.deserial;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class NamespaceMatchingHandlerTest {

    /**
     * Builds a handler that expects the given namespace (null included) and the node name v; its
     * deserialize returns the node's text content.
     */
    static NamespaceMatchingHandler handler(String namespace) {
        return new NamespaceMatchingHandler() {
            public String getNamespaceUri(DeserializationContext context) {
                return namespace;
            }

            public String getNodeName(DeserializationContext context) {
                return "v";
            }

            public Object deserialize(org.w3c.dom.Node node, DeserializationContext context) {
                return node.getTextContent();
            }
        };
    }

    @Test
    void nodesWithoutNamespaceAreRejectedNotFailed() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(
                "<r><v>1</v>text</r>".getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        // The last child of r is the text node after the v element; it has no namespace, and a
        // handler expecting urn:x must simply return false for it.
        DeserializationEvent text = new DeserializationEvent(this, null, root.getLastChild());
        assertFalse(handler("urn:x").accepts(text));
        DeserializationEvent element = new DeserializationEvent(this, null, root.getFirstChild());
        assertFalse(handler("urn:x").accepts(element));
        // The v element is unqualified, so its namespace URI is null; only the handler that
        // expects null accepts it.
        assertTrue(handler(null).accepts(element));
    }
}
