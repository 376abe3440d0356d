package app.draw;

import app.graphml.NodeData;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Port of a node: a 6 x 6 box on the node realizer at the location its geometry gives. Edge ends
 * bound to the port start or end at its centre. Painting and hit tests come from the
 * implementations its named configuration maps to Painter, ContainsTest and IntersectionTest.
 */
public class Port implements NodeData {
    private static final double SIZE = 6;

    private static final Factory FACTORY = new Factory();

    static {
        FACTORY.getDefaultConfiguration().put(Painter.class, new Painter() {
            public void paint(Port port, Graphics2D g) {
                Point2D p = getLocation(port);
                g.setColor(isPaintedSelected(port, g) ? Color.red : Color.darkGray);
                g.fill(new Rectangle2D.Double(p.getX(), p.getY(), SIZE, SIZE));
            }
        });
    }

    private String configuration;

    private boolean selected;

    private PortConstraint geometry = new PortConstraint(0.5, 0.5);

    private Object userData;

    /** Owning node realizer, null while unattached. */
    Anchor2 realizer;

    /** Edge realizers whose source (or target) end is bound to this port. */
    private final List sourceEdges = new ArrayList();

    private final List targetEdges = new ArrayList();

    public Port() {
    }

    /** A copy of configuration, geometry and user data, not attached. */
    Port copy() {
        Port port = new Port();
        port.configuration = configuration;
        port.geometry = geometry;
        port.userData = userData;
        return port;
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String name) {
        FACTORY.checkName(name);
        configuration = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public PortConstraint getGeometry() {
        return geometry;
    }

    /**
     * Moves the port; the ends of the edges bound to it follow.
     */
    public void setGeometry(PortConstraint geometry) {
        this.geometry = geometry;
        for (int i = 0; i < sourceEdges.size(); i++)
            follow(((Connector) sourceEdges.get(i)).getSourceOffsets());
        for (int i = 0; i < targetEdges.size(); i++)
            follow(((Connector) targetEdges.get(i)).getTargetOffsets());
    }

    public void move(PortConstraint geometry) {
        setGeometry(geometry);
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object data) {
        userData = data;
    }

    public Anchor2 getRealizer() {
        return realizer;
    }

    public app.graph.Node getNode() {
        return realizer == null ? null : (app.graph.Node) realizer.node;
    }

    public void bindSourcePort(Connector edge) {
        edge.sourceNodePort = this;
        sourceEdges.add(edge);
        follow(edge.getSourceOffsets());
    }

    public void bindTargetPort(Connector edge) {
        edge.targetNodePort = this;
        targetEdges.add(edge);
        follow(edge.getTargetOffsets());
    }

    /** Sets an edge port's offset to this port's centre. */
    private void follow(Anchor end) {
        if (realizer == null)
            return;
        app.geom.Point2 c = center();
        end.setLocation(c.x - realizer.getCenterX(), c.y - realizer.getCenterY());
    }

    private app.geom.Point2 center() {
        return realizer.getConstraint().snap(this, geometry);
    }

    public static Port sourcePort(Connector edge) {
        return edge.sourceNodePort;
    }

    public static Port targetPort(Connector edge) {
        return edge.targetNodePort;
    }

    /** Upper-left corner of the port's box. */
    public static Point2D getLocation(Port port) {
        if (port.realizer == null)
            return new Point2D.Double(-SIZE / 2, -SIZE / 2);
        app.geom.Point2 c = port.center();
        return new Point2D.Double(c.x - SIZE / 2, c.y - SIZE / 2);
    }

    public static boolean isPaintedSelected(Port port, Graphics2D g) {
        return port.isSelected() && !RenderHints.isPlainRendering(g);
    }

    /** Implementation of a slot in the configuration, or null. */
    private Object slot(Class type) {
        return FACTORY.slot(configuration, type);
    }

    /** Paints the port through its configuration's Painter. */
    void paint(Graphics2D g) {
        Painter painter = (Painter) slot(Painter.class);
        if (painter != null)
            painter.paint(this, g);
    }

    public static Factory getFactory() {
        return FACTORY;
    }

    /** Registry of named port configurations (slot interface -> implementation). */
    public static class Factory extends ConfigurationRegistry {
    }

    public interface IntersectionTest {
        boolean intersects(Port port, double x1, double y1, double x2, double y2, Point2D result);
    }

    public interface ContainsTest {
        boolean containsPoint(Port port, double x, double y);
    }

    public interface Painter {
        void paint(Port port, Graphics2D g);
    }
}
