/*
 * Raising a LayoutNode's right bound must move its y, its center and its bounds together.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.*;

import app.geom.Point2;

import org.junit.jupiter.api.Test;

class LayoutNodeTest {

    @Test
    void aRaisedRightBoundMovesTheCenterAndBounds() {
        LayoutNode n = new LayoutNode(null, true, new Point2(10, 0), 4, 6);
        assertEquals(0, n.getCenter().getY(), 1e-9);
        // The bounds start 3 above the center, so they start at -3 while the center is at 0, and
        // at 17 once it is at 20.
        assertEquals(-3, n.getBounds().y, 1e-9);
        n.updateRightBound(20);
        assertEquals(20, n.getY(), 1e-9);
        assertEquals(20, n.getCenter().getY(), 1e-9);
        assertEquals(17, n.getBounds().y, 1e-9);
    }
}
