/*
 * Paints a small diagram into an off-screen image and checks the colour of chosen pixels, so each
 * assertion ties one drawing feature to one coordinate. The edge and port configurations are
 * registered by name with their factories before any edge or port asks for that name through
 * setConfiguration. paint clears the image to white first, so any pixel other than WHITE was
 * touched by the renderer; darkest widens a check to a 5 x 5 neighbourhood where a thin or
 * antialiased stroke may not hit the exact pixel.
 */
package app.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import app.graph.Node;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * Painting a whole diagram graph, full and fast, with the default and the framed edge
 * painter, node ports, port handles and a routed self-loop.
 */
class PaintTest {
    /**
     * Same colour that paint fills the background with, so comparing a pixel against it tells
     * whether anything was drawn there.
     */
    static final int WHITE = Color.white.getRGB();

    static BufferedImage paint(Graph graph, boolean full) {
        // TYPE_INT_RGB has no alpha channel, so getRGB returns opaque values that compare equal to
        // Color.getRGB() of the colour painted.
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 400, 300);
        if (full)
            new CanvasRenderer().paint(g, graph);
        else
            new CanvasRenderer().paintFast(g, graph);
        // The graphics context is released before the caller reads pixels, so all drawing is
        // finished by then.
        g.dispose();
        return image;
    }

    @Test
    void paintsNodesEdgesPortsAndSelfLoop() {
        // Each entry maps an interface class to the object that implements it; the map as a whole
        // becomes the configuration named "framed", used by both the self-loop and the blue edge
        // below.
        Map framed = new HashMap();
        framed.put(ConnectorRendering.Renderer.class, new FramedEdgePainter());
        framed.put(CustomConfiguration.RouteSelector.class, new EdgeRouter());
        framed.put(CustomConfiguration.HitTester.class, new EdgeHitTester());
        CustomConfiguration.getFactory().addConfiguration("framed", framed);

        Map style = new HashMap();
        // The painter fills a 6 x 6 red square at the realizer's x and y, so the port shows up as
        // red pixels starting at its own location.
        style.put(GenericNodeRealizer.Painter.class, new GenericNodeRealizer.Painter() {
            public void paint(GenericNodeRealizer realizer, Graphics2D g) {
                g.setColor(Color.red);
                g.fill(new Rectangle2D.Double(realizer.getX(), realizer.getY(), 6, 6));
            }
        });
        Map ports = new HashMap();
        // The node painter map is wrapped for the port factory and registered under the name
        // "red", which the port below selects.
        ports.put(Port.Painter.class, new PortConfigAdapter(style));
        Port.getFactory().addConfiguration("red", ports);

        Graph graph = new Graph();
        Node a = graph.createNode(20, 100);
        Node b = graph.createNode(300, 100);
        Node c = graph.createNode(160, 220);
        // The green fill is later probed at (35,115), inside node a.
        graph.getAnchor(a).setFillColor(Color.green);
        graph.createEdge(a, b);
        CustomConfiguration loop = new CustomConfiguration();
        loop.setConfiguration("framed");
        // Source and target are the same node, so this edge is the self-loop; its framed
        // configuration supplies the router that lays it out.
        graph.createEdge(c, c, loop);
        CustomConfiguration framedEdge = new CustomConfiguration();
        framedEdge.setConfiguration("framed");
        framedEdge.setFillColor(Color.blue);
        graph.createEdge(a, c, framedEdge);
        Port port = new Port();
        port.setConfiguration("red");
        port.setGeometry(new PortConstraint(0.5, 0));
        graph.getAnchor(b).addPort(port);

        BufferedImage full = paint(graph, true);
        assertEquals(Color.green.getRGB(), full.getRGB(35, 115));
        // default painter: straight edge a -> b at y = 115
        assertEquals(Color.black.getRGB(), full.getRGB(170, 115));
        // framed painter: the frame of the stroked line a -> c, from (35,115) to (175,235)
        assertNotEquals(WHITE, darkest(full, 105, 175));
        // port at the top middle of b
        assertEquals(Color.red.getRGB(), full.getRGB(314, 98));
        // self-loop routed above c through (175, 195)
        assertNotEquals(WHITE, darkest(full, 175, 195));

        // The fast pass is checked only on the node fill, the straight edge and the self-loop, not
        // on the framed line or the port.
        BufferedImage fast = paint(graph, false);
        assertEquals(Color.green.getRGB(), fast.getRGB(35, 115));
        assertEquals(Color.black.getRGB(), fast.getRGB(170, 115));
        assertNotEquals(WHITE, darkest(fast, 175, 195));
    }

    @Test
    void selectedEdgeShowsItsPortHandles() {
        Graph graph = new Graph();
        Node a = graph.createNode(20, 100);
        Node b = graph.createNode(300, 100);
        app.graph.Edge e = graph.createEdge(a, b);
        // With neither fill nor outline, node a leaves its interior white, so (33,113) becomes a
        // probe for whatever else is painted there.
        graph.getAnchor(a).setFillColor(null);
        graph.getAnchor(a).setOutlineColor(null);
        graph.routeOf(e).setFillColor(Color.blue);
        // Before selection nothing covers that pixel, so a black pixel after selection comes from
        // the handle alone.
        assertEquals(WHITE, paint(graph, true).getRGB(33, 113));
        graph.setSelected(e, true);
        // the handle at the source port, the centre of the unfilled node a
        BufferedImage image = paint(graph, true);
        assertEquals(Color.black.getRGB(), image.getRGB(33, 113));
    }

    @Test
    void edgeToAGroupedNodeIsPaintedOverItsGroup() {
        Graph graph = new Graph();
        // The grouping helper is bound to this graph; it creates the group node and records the
        // parent of the child.
        app.draw.grouping.LabelLayouter groups = new app.draw.grouping.LabelLayouter(graph);
        Node group = groups.createGroupNode(graph);
        // Location (0,50) and size 200 x 150 make the group cover the child at (100,100) and the
        // edge's path up to x = 200, so a black pixel at (170,115) shows the edge drawn above the
        // group.
        graph.getAnchor(group).setLocation(0, 50);
        graph.setSize(group, 200, 150);
        Node child = graph.createNode(100, 100);
        groups.setParentNode(child, group);
        graph.createEdge(graph.createNode(300, 100), child);
        // the edge runs at y = 115 from the child's border (130) to the outer node (300)
        assertEquals(Color.black.getRGB(), paint(graph, true).getRGB(170, 115));
    }

    @Test
    void labelSetBackOnItsNodeStaysCentredThere() {
        Graph graph = new Graph();
        Anchor2 box = graph.getAnchor(graph.createNode(100, 100));
        NodeLabel label = box.getLabel();
        label.setText("label");
        // The label is handed back to the same node; the asserts require its centre to stay on the
        // node's centre within 1e-9.
        box.setLabel(label);
        assertEquals(box.getCenterX(), label.getBounds().x + label.getBounds().width / 2, 1e-9);
        assertEquals(box.getCenterY(), label.getBounds().y + label.getBounds().height / 2, 1e-9);
    }

    /** Darkest pixel (smallest RGB sum) within 2 pixels of (x, y). */
    static int darkest(BufferedImage image, int x, int y) {
        // Starts at white with the largest possible sum, 3 * 255 = 765, so if no pixel is darker
        // the result is white and the caller's assertNotEquals fails.
        int best = WHITE;
        int bestSum = 3 * 255;
        // The 5 x 5 window reads pixels from x - 2 to x + 2; the caller must keep (x, y) at least
        // two pixels inside the image, or getRGB throws.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                int rgb = image.getRGB(x + dx, y + dy);
                // Red, green and blue bytes are summed; for example a pixel with channels 10, 20
                // and 30 has sum 60.
                int sum = ((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255);
                // Strict less-than keeps the first darkest pixel in scan order when several share
                // the same sum.
                if (sum < bestSum) {
                    bestSum = sum;
                    best = rgb;
                }
            }
        }
        return best;
    }
}
