package app.draw;

/**
 * Location of a node port, relative to the bounds of its node realizer: (0, 0) is the upper-left
 * corner, (1, 1) the lower-right one.
 */
public class PortConstraint {
    private final double ratioX;

    private final double ratioY;

    public PortConstraint(double ratioX, double ratioY) {
        this.ratioX = ratioX;
        this.ratioY = ratioY;
    }

    public double getRatioX() {
        return ratioX;
    }

    public double getRatioY() {
        return ratioY;
    }

    /**
     * Maps port locations to absolute points of a node realizer and back.
     */
    public interface Model {
        app.geom.Point2 snap(Port port, PortConstraint geometry);

        PortConstraint createConstraint(Object owner, app.geom.Point2 location);
    }

    /**
     * Port locations as the ratio attributes of a Geometry element: the writer adds them to the
     * Geometry element the port geometry writer has opened, the reader reads that element.
     */
    public static class Handler implements app.graphml.serialize.ReadListener, app.graphml.deserial.DeserializationListener {
        static final String NS = "http://www.yworks.com/xml/graphml";

        public void onRead(app.graphml.serialize.ReadEvent event) {
            if (event.getItem() instanceof PortConstraint) {
                PortConstraint c = (PortConstraint) event.getItem();
                event.getWriter().writeAttribute("ratioX", c.ratioX).writeAttribute("ratioY", c.ratioY);
                event.setHandled(true);
            }
        }

        public void handle(app.graphml.deserial.DeserializationEvent event) throws app.graphml.deserial.DeserializationException {
            org.w3c.dom.Node node = event.getNode();
            if (node.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE || !"Geometry".equals(node.getLocalName()) || !NS.equals(node.getNamespaceURI()))
                return;
            org.w3c.dom.Element e = (org.w3c.dom.Element) node;
            if (!e.hasAttribute("ratioX") || !e.hasAttribute("ratioY"))
                throw new app.graphml.deserial.DeserializationException("Missing attribute ratioX or ratioY in element Geometry");
            try {
                event.setValue(new PortConstraint(Double.parseDouble(e.getAttribute("ratioX")), Double.parseDouble(e.getAttribute("ratioY"))));
            } catch (NumberFormatException ex) {
                throw new app.graphml.deserial.DeserializationException("Bad port geometry: " + ex.getMessage(), ex);
            }
        }
    }
}
