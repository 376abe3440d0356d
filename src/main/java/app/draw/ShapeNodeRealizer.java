/*
 * Node realizer that builds its outline from a shape type byte and paints it over an optional drop
 * shadow. getShape maps the type to a round rectangle, an ellipse, a star or a polygon scaled from
 * the unit-square corner table onto the current bounds, and falls back to a plain rectangle for
 * types with no table entry or out of range. paint fills the shadow first, shifted by the shadow
 * offsets, then lets the superclass paint, then adds the inner edge of the 3d rectangle. The copy
 * constructor carries the shape settings over only from another shape node realizer.
 */
package app.draw;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/**
 * Shape node realizer: a node drawn as one of 18 shapes (0 rectangle, 1 round rectangle,
 * 2 ellipse, 3 parallelogram, 4 hexagon, 5 triangle, 6 3d rectangle, 7 octagon, 8 diamond,
 * 9 trapezoid, 10 trapezoid2, 11 triangle2, 12 parallelogram2, 13 star5, 14 star6, 15 star8,
 * 16 fat arrow, 17 fat arrow2), with an optional drop shadow.
 */
public class ShapeNodeRealizer extends Anchor2 {
    /** Corners of the polygon shapes in the unit square, by shape type (null: not a polygon). */
    private static final float[][] POLYGONS = {
        null, null, null,
        {0.2f, 0, 1, 0, 0.8f, 1, 0, 1},
        {0.25f, 0, 0.75f, 0, 1, 0.5f, 0.75f, 1, 0.25f, 1, 0, 0.5f},
        {0.5f, 0, 1, 1, 0, 1},
        null,
        {0.3f, 0, 0.7f, 0, 1, 0.3f, 1, 0.7f, 0.7f, 1, 0.3f, 1, 0, 0.7f, 0, 0.3f},
        {0.5f, 0, 1, 0.5f, 0.5f, 1, 0, 0.5f},
        {0, 0, 1, 0, 0.8f, 1, 0.2f, 1},
        {0.2f, 0, 0.8f, 0, 1, 1, 0, 1},
        {0, 0, 1, 0, 0.5f, 1},
        {0, 0, 0.8f, 0, 1, 1, 0.2f, 1},
        null, null, null,
        {0, 0.25f, 0.7f, 0.25f, 0.7f, 0, 1, 0.5f, 0.7f, 1, 0.7f, 0.75f, 0, 0.75f},
        {0, 0.5f, 0.3f, 0, 0.3f, 0.25f, 1, 0.25f, 1, 0.75f, 0.3f, 0.75f, 0.3f, 1},
    };

    /**
     * Index into POLYGONS and the cases of getShape; the default 0 draws a rectangle.
     */
    private byte shapeType;

    private boolean raised = true;

    /**
     * Null means no drop shadow; hasDropShadow tests just this field.
     */
    private Color shadowColor;

    /**
     * Shadow shift in pixels, each limited to the byte range -128..127.
     */
    private byte shadowOffsetX = 4, shadowOffsetY = 4;

    public ShapeNodeRealizer() {
    }

    public ShapeNodeRealizer(Anchor2 source) {
        super(source);
        // A realizer of another kind passes on only its inherited state; the shape fields keep
        // their defaults.
        if (source instanceof ShapeNodeRealizer) {
            ShapeNodeRealizer s = (ShapeNodeRealizer) source;
            shapeType = s.shapeType;
            raised = s.raised;
            shadowColor = s.shadowColor;
            shadowOffsetX = s.shadowOffsetX;
            shadowOffsetY = s.shadowOffsetY;
        }
    }

    public Anchor2 createCopy() {
        return new ShapeNodeRealizer(this);
    }

    public byte getShapeType() {
        return shapeType;
    }

    public void setShapeType(byte type) {
        shapeType = type;
    }

    public boolean isRaised() {
        return raised;
    }

    public void setRaised(boolean raised) {
        this.raised = raised;
    }

    public boolean hasDropShadow() {
        return shadowColor != null;
    }

    public byte getShadowOffsetX() {
        return shadowOffsetX;
    }

    public byte getShadowOffsetY() {
        return shadowOffsetY;
    }

    public void setShadowOffsetX(byte dx) {
        shadowOffsetX = dx;
    }

    public void setShadowOffsetY(byte dy) {
        shadowOffsetY = dy;
    }

    public Color getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(Color color) {
        shadowColor = color;
    }

    Shape getShape() {
        double x = getX(), y = getY(), w = getWidth(), h = getHeight();
        switch (shapeType) {
            case 1:
                // Corner arcs are a third of the shorter side: a 60 by 30 node gets arcs of 10.
                return new RoundRectangle2D.Double(x, y, w, h, Math.min(w, h) / 3, Math.min(w, h) / 3);
            case 2:
                return new Ellipse2D.Double(x, y, w, h);
            case 13:
                return star(5, x, y, w, h);
            case 14:
                return star(6, x, y, w, h);
            case 15:
                return star(8, x, y, w, h);
            default:
                // Negative or too large types fall back to the rectangle, as does type 6, whose
                // entry is null; the 3d look of type 6 comes from paint.
                float[] p = shapeType >= 0 && shapeType < POLYGONS.length ? POLYGONS[shapeType] : null;
                if (p == null)
                    return new Rectangle2D.Double(x, y, w, h);
                GeneralPath path = new GeneralPath();
                // Each corner pair is a fraction of the bounds: the diamond's (0.5, 0) on a 40 by
                // 20 box at (10, 10) becomes (30, 10).
                path.moveTo((float) (x + p[0] * w), (float) (y + p[1] * h));
                for (int i = 2; i < p.length; i += 2)
                    path.lineTo((float) (x + p[i] * w), (float) (y + p[i + 1] * h));
                path.closePath();
                return path;
        }
    }

    /**
     * A star with the given number of points has twice as many corners, alternating between radius
     * 0.5 and 0.22 of the width and height, so it stretches to fill the bounds.
     */
    private static Shape star(int points, double x, double y, double w, double h) {
        GeneralPath path = new GeneralPath();
        for (int i = 0; i < 2 * points; i++) {
            double r = i % 2 == 0 ? 0.5 : 0.22;
            // Starts straight up at -90 degrees; with 5 points each corner turns by 36 degrees, so
            // the tips land at -90, -18, 54 degrees and so on.
            double a = -Math.PI / 2 + i * Math.PI / points;
            float px = (float) (x + w / 2 + Math.cos(a) * r * w);
            float py = (float) (y + h / 2 + Math.sin(a) * r * h);
            if (i == 0)
                path.moveTo(px, py);
            else
                path.lineTo(px, py);
        }
        path.closePath();
        return path;
    }

    /**
     * The shadow goes under the node; a raised 3d rectangle gets a light upper-left and a dark
     * lower-right edge.
     */
    public void paint(Graphics2D g) {
        if (shadowColor != null) {
            g.setColor(shadowColor);
            // Transforming a fresh shape leaves the node's bounds untouched; with offsets 4 and 4
            // the shadow shows at the right and bottom.
            g.fill(AffineTransform.getTranslateInstance(shadowOffsetX, shadowOffsetY).createTransformedShape(getShape()));
        }
        // Painted after the shadow so the node covers it.
        super.paint(g);
        // The light or dark edge is drawn one pixel inside the bounds; without a fill colour no
        // edge is drawn.
        if (shapeType == 6 && getFillColor() != null) {
            Color fill = getFillColor();
            g.setColor(raised ? fill.brighter() : fill.darker());
            g.draw(new Rectangle2D.Double(getX() + 1, getY() + 1, getWidth() - 2, getHeight() - 2));
        }
    }
}
