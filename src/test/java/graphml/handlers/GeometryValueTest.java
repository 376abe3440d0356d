/*
 * Registers one AbstractGeometryHandler on both a GraphML reader and a writer. It checks that the
 * handler turns a y:DefaultNode element with a Geometry child into a MutableNodeLayout, writes
 * that back as XML, and reads it again to the same four values. The second test shows that when no
 * listener takes an element or value, reading throws DeserializationFailure and writing throws
 * WriteException. Reader and Writer are subclassed only to reach createContext with a fresh
 * Settings.
 */
package graphml.handlers;

import static org.junit.jupiter.api.Assertions.*;

import app.geometry.MutableNodeLayout;
import app.graph.Settings;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationFailure;
import app.graphml.deserial.Deserializer;
import app.graphml.serialize.GraphMLWriter;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.StreamXmlWriter;
import app.graphml.serialize.WriteException;
import app.graphml.serialize.XmlWriter;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class GeometryValueTest {
    /**
     * The namespace URI the handler reports. Together with the element name DefaultNode, it
     * matches the y:DefaultNode elements used below.
     */
    static final String Y = "http://www.yworks.com/xml/graphml";

    final AbstractGeometryHandler handler = new AbstractGeometryHandler() {
        public String getElementName() {
            return "DefaultNode";
        }

        public String getNamespaceUri() {
            return Y;
        }

        public String getNamespacePrefix() {
            return null;
        }
    };

    static class Reader extends Deserializer {
        DeserializationContext context() {
            return createContext(new Settings());
        }
    }

    static class Writer extends GraphMLWriter {
        GraphModel context(XmlWriter xml) {
            return createContext(new Settings(), xml);
        }
    }

    /**
     * JUnit creates a new test instance per method by default, so each test registers the handler
     * on a fresh reader and writer.
     */
    final Reader reader = new Reader();
    final Writer writer = new Writer();

    static Element parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace-aware parsing gives elements their namespace URI, not just the y: prefix.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /**
     * Unpacks a deserialized box into x, y, width and height for list comparison.
     */
    static List<Double> values(Object box) {
        MutableNodeLayout b = (MutableNodeLayout) box;
        return List.of(b.getX(), b.getY(), b.getWidth(), b.getHeight());
    }

    @Test
    void elementToValueAndBack() throws Exception {
        reader.addDeserializationListener(handler);
        writer.addReadListener(handler);
        Element element = parse("<y:DefaultNode xmlns:y=\"" + Y + "\"><y:Geometry x=\"1.5\" y=\"2\" width=\"3\" height=\"4\"/></y:DefaultNode>");
        Object value = reader.deserialize(reader.context(), element, MutableNodeLayout.class);
        assertEquals(List.of(1.5, 2.0, 3.0, 4.0), values(value));

        StringWriter text = new StringWriter();
        StreamXmlWriter xml = new StreamXmlWriter(text);
        // The document is begun before serializing, then ended and flushed before the text is
        // parsed again.
        xml.beginDocument();
        writer.context(xml).serialize(value);
        xml.endDocument();
        xml.flush();
        Object again = reader.deserialize(reader.context(), parse(text.toString()), MutableNodeLayout.class);
        assertEquals(values(value), values(again));
    }

    @Test
    void valuesNoListenerTakesFail() throws Exception {
        reader.addDeserializationListener(handler);
        writer.addReadListener(handler);
        Element other = parse("<Other/>");
        // <Other/> has no namespace and is requested as a String.
        assertThrows(DeserializationFailure.class, () -> reader.deserialize(reader.context(), other, String.class));
        XmlWriter xml = new StreamXmlWriter(new StringWriter()).beginDocument();
        // The message names the value that could not be written.
        assertEquals("Unable to serialize text",
                assertThrows(WriteException.class, () -> writer.context(xml).serialize("text")).getMessage());
    }
}
