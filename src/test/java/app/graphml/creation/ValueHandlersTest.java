/*
 * Round-trips values of several kinds through GraphmlHandler as style properties, user data and a
 * label icon of nodes. Each test writes with one handler, reads into a new graph with another,
 * then compares what comes back with what was set.
 */
package app.graphml.creation;

import static org.junit.jupiter.api.Assertions.*;

import app.draw.Graph;
import app.draw.GenericNodeRealizer;
import app.graph.Node;
import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class ValueHandlersTest {

    /**
     * A bean with a public no-argument constructor and a getter and setter per field; it does not
     * override equals, so the copy read back is compared field by field.
     */
    public static class Pin implements Serializable {
        private String name;
        private int size;

        public Pin() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }
    }

    /** Style properties and user data of a generic node; the user data is a list of primitives, colours, points, insets, a bean and an array with a null. */
    @Test
    void userDataValuesRoundTrip() throws Exception {
        Pin pin = new Pin();
        pin.setName("north");
        pin.setSize(4);
        List data = Arrays.asList("a", 3, 2.5, Color.red, new Point2D.Double(1, 2), new app.geom.Insets(1, 2, 3, 4), pin,
                new String[] {"x", null});
        Graph graph = new Graph();
        GenericNodeRealizer realizer = new GenericNodeRealizer();
        realizer.setUserData(data);
        realizer.setStyleProperty("shadow", Color.gray);
        graph.createNode(realizer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new GraphmlHandler().write(graph, out);

        Graph copy = new Graph();
        new GraphmlHandler().read(copy, new ByteArrayInputStream(out.toByteArray()));
        GenericNodeRealizer readRealizer = (GenericNodeRealizer) copy.getAnchor((Node) copy.nodes().node());
        // Comparing toString checks the key and the colour value in one string.
        assertEquals("[shadow=java.awt.Color[r=128,g=128,b=128]]", readRealizer.getStyleProperties().toString());
        List read = (List) readRealizer.getUserData();
        // The first five values (string, integer, double, colour, point) compare by value, so they
        // are checked as a sublist; the insets, bean and array are checked one by one below.
        assertEquals(data.subList(0, 5), read.subList(0, 5));
        app.geom.Insets insets = (app.geom.Insets) read.get(5);
        assertEquals(3, insets.bottom);
        Pin readPin = (Pin) read.get(6);
        assertEquals("north", readPin.getName());
        assertEquals(4, readPin.getSize());
        // An array needs assertArrayEquals because list equality would compare array identity; the
        // null element must survive as well.
        assertArrayEquals(new String[] {"x", null}, (String[]) read.get(7));
    }

    /** An empty string in a list is written as an element without text and reads back as the empty string. */
    @Test
    void emptyStringRoundTrip() throws Exception {
        Graph graph = new Graph();
        GenericNodeRealizer realizer = new GenericNodeRealizer();
        realizer.setUserData(Arrays.asList("", "b"));
        graph.createNode(realizer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new GraphmlHandler().write(graph, out);

        Graph copy = new Graph();
        new GraphmlHandler().read(copy, new ByteArrayInputStream(out.toByteArray()));
        assertEquals(Arrays.asList("", "b"), ((GenericNodeRealizer) copy.getAnchor((Node) copy.nodes().node())).getUserData());
    }

    /** A label icon goes through the icon handlers (not the bean handler) as PNG data. */
    @Test
    void labelIconRoundTrip() throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(3, 3, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        // A single green pixel at (2,2) in an otherwise transparent image marks the content to
        // check after reading.
        image.setRGB(2, 2, Color.green.getRGB());
        Graph graph = new Graph();
        graph.getAnchor(graph.createNode()).getLabel().setIcon(new javax.swing.ImageIcon(image));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new GraphmlHandler().write(graph, out);

        Graph copy = new Graph();
        new GraphmlHandler().read(copy, new ByteArrayInputStream(out.toByteArray()));
        javax.swing.ImageIcon icon = (javax.swing.ImageIcon) copy.getAnchor((Node) copy.nodes().node()).getLabel().getIcon();
        // The icon's image must come back as a BufferedImage, or the cast fails.
        assertEquals(Color.green.getRGB(), ((java.awt.image.BufferedImage) icon.getImage()).getRGB(2, 2));
    }
}
