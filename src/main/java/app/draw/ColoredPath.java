/*
 * Draws one shape as an overlay, filling it and then outlining it, each only when its colour is
 * non-null, and reports the shape's integer bounds.
 */
package app.draw;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * Overlay of a shape, filled and outlined; a null colour skips that part.
 */
public class ColoredPath implements Drawable {
    private final Shape shape;

    private final Color fill;

    private final Color line;

    public ColoredPath(Shape shape, Color fill, Color line) {
        this.shape = shape;
        this.fill = fill;
        this.line = line;
    }

    /**
     * Filling before stroking keeps the outline on top of the fill, and the last colour used stays
     * set on g.
     */
    public void draw(Graphics2D g) {
        if (fill != null) {
            g.setColor(fill);
            g.fill(shape);
        }
        if (line != null) {
            g.setColor(line);
            g.draw(shape);
        }
    }

    public Rectangle getBounds() {
        return shape.getBounds();
    }
}
