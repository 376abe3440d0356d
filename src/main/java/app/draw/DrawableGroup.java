package app.draw;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Overlay made of drawables painted in the order they were added.
 */
public class DrawableGroup implements Drawable {
    private final List members = new ArrayList();

    public DrawableGroup() {
    }

    /** Adds d; null is ignored. */
    public void add(Drawable d) {
        if (d != null)
            members.add(d);
    }

    public void draw(Graphics2D g) {
        for (int i = 0; i < members.size(); i++)
            ((Drawable) members.get(i)).draw(g);
    }

    /** Union of the members' bounds. */
    public Rectangle getBounds() {
        Rectangle r = null;
        for (int i = 0; i < members.size(); i++) {
            Rectangle b = ((Drawable) members.get(i)).getBounds();
            r = r == null ? b : r.union(b);
        }
        return r == null ? new Rectangle() : r;
    }
}
