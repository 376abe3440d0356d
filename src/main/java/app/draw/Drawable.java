/*
 * Contract for objects that paint onto a Graphics2D and report their rectangular bounds.
 */
package app.draw;

import java.awt.Graphics2D;
import java.awt.Rectangle;

public interface Drawable
{
    void draw(Graphics2D g);

    Rectangle getBounds();
}
