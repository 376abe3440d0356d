/*
 * Defines the fixed set of arrow head kinds, each a shape plus one of three paint styles, and
 * registers every constant in a name map as it is constructed. Shapes are built by small path
 * helpers in a local frame whose tip sits at the origin. paint places a shape with a caller's
 * transform and fills or strokes it with the graphics' current paint and stroke. The nested
 * Handler writes an arrow as an Arrow element carrying its name and reads it back through the same
 * map.
 */
package app.draw;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.util.HashMap;
import java.util.Map;

/**
 * Arrow head kind. Each shape has its tip at the origin and points along +x, so its body lies at
 * negative x.
 */
public final class ArrowType {
    /** Filled with the line paint. */
    private static final int FILLED = 0;
    /** Filled white, framed with the line paint. */
    private static final int WHITE = 1;
    /** Only drawn with the line paint. */
    private static final int LINES = 2;

    /**
     * Must stay above the constants: static fields initialise in textual order, and each
     * constructor puts into this map.
     */
    private static final Map BY_NAME = new HashMap();

    /**
     * A null shape, so getShape gives null and paint draws nothing.
     */
    public static final ArrowType NONE = new ArrowType("none", null, FILLED);
    /**
     * Points (0,0), (-10,-4), (-7,0), (-10,4): barbs 10 back and 4 to each side, with a notch at x
     * = -7.
     */
    public static final ArrowType STANDARD = new ArrowType("standard", polygon(new float[] {0, 0, -10, -4, -7, 0, -10, 4}, true), FILLED);
    public static final ArrowType DELTA = new ArrowType("delta", polygon(new float[] {0, 0, -10, -4, -10, 4}, true), FILLED);
    public static final ArrowType DIAMOND = new ArrowType("diamond", polygon(new float[] {0, 0, -6, -4, -12, 0, -6, 4}, true), FILLED);
    public static final ArrowType SHORT = new ArrowType("short", polygon(new float[] {0, 0, -6, -3, -4, 0, -6, 3}, true), FILLED);
    /**
     * Shares DELTA's Shape instance; only the style differs.
     */
    public static final ArrowType WHITE_DELTA = new ArrowType("white_delta", DELTA.shape, WHITE);
    /**
     * The bar at x = -12 lies 2 units behind the delta's back edge at x = -10.
     */
    public static final ArrowType WHITE_DELTA_BAR = new ArrowType("white_delta_bar", withBar(DELTA.shape, -12), WHITE);
    public static final ArrowType WHITE_DIAMOND = new ArrowType("white_diamond", DIAMOND.shape, WHITE);
    /**
     * An open polyline, so LINES draws just the two barbs.
     */
    public static final ArrowType PLAIN = new ArrowType("plain", polygon(new float[] {-10, -4, 0, 0, -10, 4}, false), LINES);
    public static final ArrowType CONCAVE = new ArrowType("concave", concave(), FILLED);
    public static final ArrowType CONVEX = new ArrowType("convex", convex(), FILLED);
    /**
     * Spans x from -10 to 0, so its right edge touches the tip.
     */
    public static final ArrowType CIRCLE = new ArrowType("circle", new Ellipse2D.Double(-10, -5, 10, 10), FILLED);
    public static final ArrowType TRANSPARENT_CIRCLE = new ArrowType("transparent_circle", CIRCLE.shape, LINES);
    public static final ArrowType WHITE_CIRCLE = new ArrowType("white_circle", CIRCLE.shape, WHITE);
    public static final ArrowType DASH = new ArrowType("dash", polygon(new float[] {-4, -5, -4, 5}, false), LINES);
    public static final ArrowType SKEWED_DASH = new ArrowType("skewed_dash", polygon(new float[] {-6, 5, -2, -5}, false), LINES);
    public static final ArrowType CROSS = new ArrowType("cross", cross(), LINES);
    public static final ArrowType T_SHAPE = new ArrowType("t_shape", polygon(new float[] {0, -5, 0, 5}, false), LINES);
    /**
     * A single line, a bar at x = -5 and a circle from x = -20 to -10.
     */
    public static final ArrowType CROWS_FOOT_ONE_OPTIONAL = new ArrowType("crows_foot_one_optional", crowsFoot(false, true, true), LINES);
    public static final ArrowType CROWS_FOOT_MANY_OPTIONAL = new ArrowType("crows_foot_many_optional", crowsFoot(true, false, true), LINES);
    /**
     * Same arguments as CROWS_FOOT_ONE, so both draw the same shape under different names.
     */
    public static final ArrowType CROWS_FOOT_ONE_MANDATORY = new ArrowType("crows_foot_one_mandatory", crowsFoot(false, true, false), LINES);
    /**
     * With one set, the spread lines also get the bar at x = -5.
     */
    public static final ArrowType CROWS_FOOT_MANY_MANDATORY = new ArrowType("crows_foot_many_mandatory", crowsFoot(true, true, false), LINES);
    public static final ArrowType CROWS_FOOT_ONE = new ArrowType("crows_foot_one", crowsFoot(false, true, false), LINES);
    public static final ArrowType CROWS_FOOT_MANY = new ArrowType("crows_foot_many", crowsFoot(true, false, false), LINES);
    public static final ArrowType CROWS_FOOT_OPTIONAL = new ArrowType("crows_foot_optional", crowsFoot(false, false, true), LINES);
    public static final ArrowType OPEN = new ArrowType("open", PLAIN.shape, LINES);
    /**
     * Draws DELTA's outline only, without a fill.
     */
    public static final ArrowType HOLLOW = new ArrowType("hollow", DELTA.shape, LINES);
    public static final ArrowType LINE = new ArrowType("line", polygon(new float[] {-10, 0, 0, 0}, false), LINES);

    private final String name;

    private final Shape shape;

    private final int style;

    private ArrowType(String name, Shape shape, int style) {
        this.name = name;
        this.shape = shape;
        this.style = style;
        // A later constant with the same name would replace this entry.
        BY_NAME.put(name, this);
    }

    /**
     * The constant of this lower-case name, or null.
     */
    public static ArrowType getByName(String name) {
        // Exact, case-sensitive lookup; unknown names give null.
        return (ArrowType) BY_NAME.get(name);
    }

    /**
     * The outline with the tip at the origin, or null for NONE.
     */
    public Shape getShape() {
        return shape;
    }

    /**
     * Paints the shape placed by at with the current paint of g.
     */
    public void paint(Graphics2D g, AffineTransform at) {
        if (shape == null)
            return;
        Shape placed = at.createTransformedShape(shape);
        // FILLED fills; WHITE fills white and then outlines with the saved paint; LINES only
        // strokes, using g's current stroke.
        if (style == FILLED) {
            g.fill(placed);
        } else if (style == WHITE) {
            // setColor replaces the paint, so it is saved to draw the outline afterwards.
            Paint paint = g.getPaint();
            g.setColor(Color.white);
            g.fill(placed);
            g.setPaint(paint);
            g.draw(placed);
        } else {
            g.draw(placed);
        }
    }

    public String toString() {
        return name;
    }

    /**
     * xy alternates x and y, so it needs an even length of at least 2; closed joins the last point
     * back to the first.
     */
    private static GeneralPath polygon(float[] xy, boolean closed) {
        GeneralPath p = new GeneralPath();
        p.moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2)
            p.lineTo(xy[i], xy[i + 1]);
        if (closed)
            p.closePath();
        return p;
    }

    private static Shape withBar(Shape head, float x) {
        GeneralPath p = new GeneralPath(head);
        // Appended unconnected, so the bar is its own subpath and no line joins it to the head.
        p.append(polygon(new float[] {x, -5, x, 5}, false), false);
        return p;
    }

    private static Shape concave() {
        GeneralPath p = new GeneralPath();
        p.moveTo(0, 0);
        // The curved sides bend inward towards the axis, and the back has a notch at x = -7.
        p.quadTo(-5, -1, -10, -5);
        p.lineTo(-7, 0);
        p.lineTo(-10, 5);
        p.quadTo(-5, 1, 0, 0);
        p.closePath();
        return p;
    }

    private static Shape convex() {
        GeneralPath p = new GeneralPath();
        p.moveTo(0, 0);
        // The control points lie outside the straight sides, so the flanks bulge outward.
        p.quadTo(-4, -4, -10, -5);
        p.lineTo(-10, 5);
        p.quadTo(-4, 4, 0, 0);
        p.closePath();
        return p;
    }

    private static Shape cross() {
        // Two diagonals that cross at (-5, 0).
        GeneralPath p = polygon(new float[] {-9, -4, -1, 4}, false);
        p.append(polygon(new float[] {-9, 4, -1, -4}, false), false);
        return p;
    }

    /**
     * Crow's foot (three lines spreading to the tip), a bar for "one" and a circle for "optional".
     */
    private static Shape crowsFoot(boolean many, boolean one, boolean optional) {
        GeneralPath p = new GeneralPath();
        if (many) {
            // Lines from (0,-5) and (0,5) meet at (-10,0), with a centre line along the axis, so
            // the foot opens towards the tip.
            p.append(polygon(new float[] {0, -5, -10, 0, 0, 5}, false), false);
            p.append(polygon(new float[] {0, 0, -10, 0}, false), false);
        } else {
            p.append(polygon(new float[] {0, 0, -10, 0}, false), false);
        }
        if (one)
            p.append(polygon(new float[] {-5, -5, -5, 5}, false), false);
        if (optional)
            p.append(new Ellipse2D.Double(-20, -5, 10, 10), false);
        return p;
    }

    /**
     * Arrow types as an Arrow element naming the type.
     */
    public static class Handler implements app.graphml.serialize.ReadListener, app.graphml.deserial.DeserializationListener {
        /**
         * Used both to write the element and to accept it on reading.
         */
        static final String NS = "http://www.yworks.com/xml/graphml";

        public void onRead(app.graphml.serialize.ReadEvent event) {
            if (event.getItem() instanceof ArrowType) {
                // Writes an empty Arrow element whose type attribute is the constant's name.
                event.getWriter().writeStartElement("y", "Arrow", NS).writeAttribute("type", event.getItem().toString()).writeEndElement();
                event.setHandled(true);
            }
        }

        public void handle(app.graphml.deserial.DeserializationEvent event) throws app.graphml.deserial.DeserializationException {
            org.w3c.dom.Node node = event.getNode();
            // Returns without setting a value for anything that is not an Arrow element in NS.
            if (node.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE || !"Arrow".equals(node.getLocalName()) || !NS.equals(node.getNamespaceURI()))
                return;
            String name = ((org.w3c.dom.Element) node).getAttribute("type");
            ArrowType arrow = getByName(name);
            // An unknown name fails the read rather than falling back to a default.
            if (arrow == null)
                throw new app.graphml.deserial.DeserializationException("Unknown arrow type " + name);
            event.setValue(arrow);
        }
    }
}
