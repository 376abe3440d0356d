package app.draw;

import app.graph.Node2;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Node realizer: the drawing of one node. Holds geometry (upper-left corner and size), colours,
 * border style, labels and ports, and paints, hit-tests and clips edges at the node's shape.
 */
public abstract class Anchor2 {
    /** Control flag, stays 0. */
    public static int FLAG = 0;

    /** Control flag, stays 0. */
    public static int controlFlag = 0;

    private double x, y;

    private double width = 30, height = 30;

    private Color fillColor = new Color(0xCC, 0xCC, 0xFF);

    private Color fillColor2;

    private Color outlineColor = Color.black;

    private LineStyle lineStyle = LineStyle.DEFAULT;

    private boolean selected;

    private final List labels = new ArrayList();

    private final List ports = new ArrayList();

    /** Node this realizer is bound to, null while free. */
    Node2 node;

    protected Anchor2() {
    }

    protected Anchor2(Anchor2 source) {
        x = source.x;
        y = source.y;
        width = source.width;
        height = source.height;
        fillColor = source.fillColor;
        fillColor2 = source.fillColor2;
        outlineColor = source.outlineColor;
        lineStyle = source.lineStyle;
        for (int i = 0; i < source.labels.size(); i++)
            addLabel(((NodeLabel) source.labels.get(i)).copy());
        for (int i = 0; i < source.ports.size(); i++)
            addPort(((Port) source.ports.get(i)).copy());
    }

    public abstract Anchor2 createCopy();

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getCenterX() {
        return x + width / 2;
    }

    public double getCenterY() {
        return y + height / 2;
    }

    public void setWidth(double width) {
        setSize(width, height);
    }

    public void setHeight(double height) {
        setSize(width, height);
    }

    public void setSize(double width, double height) {
        this.width = width;
        this.height = height;
        changed();
    }

    /** Moves the upper-left corner. */
    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
        changed();
    }

    /**
     * The edges at the node must be rerouted after it moved or changed size.
     */
    private void changed() {
        if (node == null || node.getGraph() == null)
            return;
        Graph graph = (Graph) node.getGraph();
        for (app.graph.EdgeIterator ec = node.edges(); ec.ok(); ec.next())
            graph.routeOf(ec.edge()).markDirty();
    }

    /** Outline of the node in world coordinates. */
    Shape getShape() {
        return new Rectangle2D.Double(x, y, width, height);
    }

    public boolean contains(double x, double y) {
        return getShape().contains(x, y);
    }

    /**
     * Border point on the segment from an inside to an outside point, found by bisection on
     * contains, so it holds for every shape.
     */
    public boolean findIntersection(double insideX, double insideY, double outsideX, double outsideY, Point2D result) {
        if (!contains(insideX, insideY) || contains(outsideX, outsideY))
            return false;
        double lo = 0, hi = 1;
        for (int i = 0; i < 40; i++) {
            double mid = (lo + hi) / 2;
            if (contains(insideX + (outsideX - insideX) * mid, insideY + (outsideY - insideY) * mid))
                lo = mid;
            else
                hi = mid;
        }
        result.setLocation(insideX + (outsideX - insideX) * hi, insideY + (outsideY - insideY) * hi);
        return true;
    }

    /**
     * Adds the node's box to bounds; bounds with a negative size count as empty.
     */
    public void expandBounds(Rectangle2D bounds) {
        if (bounds.getWidth() < 0 || bounds.getHeight() < 0)
            bounds.setRect(x, y, width, height);
        else
            bounds.add(new Rectangle2D.Double(x, y, width, height));
    }

    /** Not bound to a node. */
    public boolean isFree() {
        return node == null;
    }

    /**
     * Full paint: filled shape, border, labels, ports and the selection marks.
     */
    public void paint(Graphics2D g) {
        Shape shape = getShape();
        if (fillColor != null) {
            if (fillColor2 != null)
                g.setPaint(new GradientPaint((float) x, (float) y, fillColor, (float) (x + width), (float) (y + height), fillColor2));
            else
                g.setColor(fillColor);
            g.fill(shape);
        }
        if (outlineColor != null) {
            g.setColor(outlineColor);
            g.setStroke(lineStyle);
            g.draw(shape);
        }
        for (int i = 0; i < labels.size(); i++)
            ((NodeLabel) labels.get(i)).paint(g);
        for (int i = 0; i < ports.size(); i++)
            ((Port) ports.get(i)).paint(g);
        if (selected) {
            g.setPaint(Connector.getSelectionPaint());
            g.setStroke(LineStyle.OUTLINE_STROKE);
            g.draw(new Rectangle2D.Double(x - 2, y - 2, width + 4, height + 4));
        }
    }

    /** Fast paint: the filled shape only. */
    public void fill(Graphics2D g) {
        g.setColor(fillColor != null ? fillColor : outlineColor != null ? outlineColor : Color.black);
        g.fill(getShape());
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color color) {
        fillColor = color;
    }

    public Color getFillColor2() {
        return fillColor2;
    }

    public void setFillColor2(Color color) {
        fillColor2 = color;
    }

    public Color getOutlineColor() {
        return outlineColor;
    }

    public void setOutlineColor(Color color) {
        outlineColor = color;
    }

    /** The outline colour under the name the GML reader and writer use. */
    public Color getLineColor() {
        return outlineColor;
    }

    public void setLineColor(Color color) {
        outlineColor = color;
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }

    public void setLineStyle(LineStyle style) {
        lineStyle = style;
    }

    public int labelCount() {
        return labels.size();
    }

    /** The first label, created when there is none. */
    public NodeLabel getLabel() {
        if (labels.isEmpty())
            addLabel(new NodeLabel());
        return (NodeLabel) labels.get(0);
    }

    public NodeLabel getLabel(int index) {
        return (NodeLabel) labels.get(index);
    }

    public void removeLabel(NodeLabel label) {
        if (labels.remove(label))
            label.owner = null;
    }

    public void setLabel(NodeLabel label) {
        if (labels.isEmpty())
            labels.add(label);
        else
            ((NodeLabel) labels.set(0, label)).owner = null;
        label.owner = this;
    }

    public void addLabel(NodeLabel label) {
        label.owner = this;
        labels.add(label);
    }

    /**
     * Ports lie at a position relative to the node bounds; createConstraint picks the nearest
     * point of the border.
     */
    public PortConstraint.Model getConstraint() {
        return new PortConstraint.Model() {
            public app.geom.Point2 snap(Port port, PortConstraint geometry) {
                return new app.geom.Point2(x + geometry.getRatioX() * width, y + geometry.getRatioY() * height);
            }

            public PortConstraint createConstraint(Object owner, app.geom.Point2 location) {
                double rx = width > 0 ? Math.max(0, Math.min(1, (location.x - x) / width)) : 0.5;
                double ry = height > 0 ? Math.max(0, Math.min(1, (location.y - y) / height)) : 0.5;
                double dx = Math.min(rx, 1 - rx) * width;
                double dy = Math.min(ry, 1 - ry) * height;
                if (dx <= dy)
                    rx = rx < 0.5 ? 0 : 1;
                else
                    ry = ry < 0.5 ? 0 : 1;
                return new PortConstraint(rx, ry);
            }
        };
    }

    public void addPort(Port port) {
        port.realizer = this;
        ports.add(port);
    }

    public int portCount() {
        return ports.size();
    }

    public Port getPort(int index) {
        return (Port) ports.get(index);
    }
}
