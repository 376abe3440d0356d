/*
 * Checks that a NavigationTool drag with BUTTON3 is measured from the press point: a move from
 * (100,100) to (50,70) shifts the origin by (+50,+30), opposite to the pointer.
 */
package app.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import org.junit.jupiter.api.Test;

/** A drag of the navigation tool. */
class NavigationDragTest {
    @Test
    void aNavigateDragStartsWhereTheButtonWasPressed() {
        GraphView view = NavigationTest.view();
        new NavigationTool(view);
        Mouse.gesture(view, MouseEvent.BUTTON3, 100, 100, 50, 70);
        assertEquals(new Point2D.Double(50, 30), view.getOrigin());
    }
}
