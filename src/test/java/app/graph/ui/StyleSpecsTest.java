/*
 * Round-trips a StyleSpec in two ways: as user data of a generic node and of one of its ports
 * through a GraphmlHandler with the style writer and reader added, and through Java object
 * streams. assertSameStyle checks each copy against values both tests build in. A stream holding a
 * leading byte the spec does not accept must make readExternal fail with FormatException.
 */
package app.graph.ui;

import static org.junit.jupiter.api.Assertions.*;

import app.draw.Graph;
import app.draw.LineStyle;
import app.draw.Port;
import app.draw.GenericNodeRealizer;
import app.graphml.creation.GraphmlHandler;
import app.io.FormatException;
import java.awt.BasicStroke;
import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import org.junit.jupiter.api.Test;

class StyleSpecsTest {

    /**
     * A custom line whose round cap and {2, 3} dash array assertSameStyle looks for in every copy.
     */
    static final LineStyle DASHES = LineStyle.createCustom(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL, 4f, new float[] {2f, 3f}, 1f);

    /**
     * Each call makes a new handler, so writing and reading use separate objects and the read
     * cannot lean on state the write left behind.
     */
    static GraphmlHandler handler() {
        GraphmlHandler handler = new GraphmlHandler();
        handler.addSerializer(new StyleSpecs.GraphmlStyleWriter());
        handler.addDeserializer(new StyleSpecs.GraphmlStyleReader());
        return handler;
    }

    /**
     * Only the border line is taken from the expected spec; the line's type 127, cap and dashes,
     * and the red, yellow and null colours are fixed to what both tests pass in, so a test using
     * other values needs its own checks.
     */
    static void assertSameStyle(StyleSpecs.StyleSpec expected, Object actual) {
        StyleSpecs.StyleSpec style = (StyleSpecs.StyleSpec) actual;
        LineStyle line = (LineStyle) style.getLine(null);
        assertEquals(127, line.getLineType());
        assertEquals(BasicStroke.CAP_ROUND, line.getEndCap());
        assertArrayEquals(new float[] {2f, 3f}, line.getDashArray());
        assertEquals(expected.getBorderLine(null), style.getBorderLine(null));
        assertEquals(Color.red, style.getLineColor(null));
        assertEquals(Color.yellow, style.getFillColor(null));
        assertNull(style.getBorderFillColor(null));
    }

    /** The style rides as user data of a generic node and of one of its ports. */
    @Test
    void simpleStyleElementRoundTrip() throws Exception {
        StyleSpecs.StyleSpec style = new StyleSpecs.StyleSpec(LineStyle.getLineStyle(3, (byte) 1), Color.blue, null, DASHES, Color.red, Color.yellow);
        Graph graph = new Graph();
        GenericNodeRealizer realizer = new GenericNodeRealizer();
        realizer.setUserData(style);
        // The configuration name has to be registered with the port factory before
        // setConfiguration names it.
        Port.getFactory().addConfiguration("dot", new HashMap());
        Port port = new Port();
        port.setConfiguration("dot");
        port.setUserData(style);
        realizer.addPort(port);
        graph.createNode(realizer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        handler().write(graph, out);
        // The style must appear in the written XML under its SimpleStyle name, not merely be read
        // back.
        assertTrue(out.toString("UTF-8").contains("SimpleStyle"));

        Graph copy = new Graph();
        handler().read(copy, new ByteArrayInputStream(out.toByteArray()));
        GenericNodeRealizer read = (GenericNodeRealizer) copy.getAnchor(copy.nodes().node());
        assertSameStyle(style, read.getUserData());
        // The port's copy is checked too, since the same spec rides on both the node and the port.
        assertSameStyle(style, read.getPort(0).getUserData());
    }

    @Test
    void externalizationRoundTripAndUnknownVersion() throws Exception {
        StyleSpecs.StyleSpec style = new StyleSpecs.StyleSpec(null, Color.blue, null, DASHES, Color.red, Color.yellow);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(style);
        }
        byte[] data = bytes.toByteArray();
        // A full Java serialization round trip through a byte array.
        assertSameStyle(style, new ObjectInputStream(new ByteArrayInputStream(data)).readObject());

        ByteArrayOutputStream later = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(later)) {
            // The stream holds only the byte 1, which the spec's readExternal must refuse with
            // FormatException.
            out.writeByte(1);
        }
        // readExternal is called directly on a spec from the no-argument constructor, as an object
        // stream would do.
        StyleSpecs.StyleSpec target = new StyleSpecs.StyleSpec();
        assertThrows(FormatException.class, () -> target.readExternal(new ObjectInputStream(new ByteArrayInputStream(later.toByteArray()))));
    }
}
