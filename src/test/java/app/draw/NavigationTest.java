/*
 * Tests view navigation on a two-node graph. PanTool drags move the origin against the pointer,
 * scaled by the zoom. NavigationTool scrolls on timer ticks while the first button is held, pans
 * the view with BUTTON3, and shows its popup on a plain press. The auto-scroll steps run on the
 * event thread through invokeAndWait.
 */
package app.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** Panning the view with PanTool, and NavigationTool's scrolling, panning and popup. */
class NavigationTest {
    static GraphView view() {
        Graph graph = new Graph();
        graph.createEdge(graph.createNode(0, 0), graph.createNode(100, 0));
        return new GraphView(graph);
    }

    @Test
    void panToolMovesTheOriginAgainstTheDrag() {
        GraphView view = view();
        view.setZoom(2);
        new PanTool().install(view);
        Mouse.gesture(view, MouseEvent.BUTTON1, 100, 100, 120, 100, 130, 110);
        // 30 and 10 pixels at zoom 2 are 15 and 5 world units
        assertEquals(new Point2D.Double(-15, -5), view.getOrigin());
        // With origin x -15 and zoom 2, pixel 50 maps to 50 / 2 - 15 = 10.
        assertEquals(10, view.toModelX(50));
        assertEquals(Cursor.DEFAULT_CURSOR, view.getCursor().getType());
    }

    @Test
    void navigationToolScrollsWhileHeldAndPansWithTheOtherButton() throws Exception {
        GraphView view = view();
        NavigationTool tool = new NavigationTool(view);
        tool.setActive(true);
        // Activating the tool sets the view's location x to 21, and the deactivation below returns
        // it to 0.
        assertEquals(21, view.getLocationX());
        SwingUtilities.invokeAndWait(() -> {
            // the first button held and moved 40 pixels right: each timer tick scrolls 40 units
            Mouse.send(view, MouseEvent.MOUSE_PRESSED, 50, 50, MouseEvent.BUTTON1, 0);
            Mouse.send(view, MouseEvent.MOUSE_DRAGGED, 90, 50, MouseEvent.NOBUTTON, 0);
            tool.getAutoScroller().actionPerformed(null);
            tool.getAutoScroller().actionPerformed(null);
            Mouse.send(view, MouseEvent.MOUSE_RELEASED, 90, 50, MouseEvent.BUTTON1, 0);
            // Two ticks of 40 units each move the origin to x=80.
            assertEquals(new Point2D.Double(80, 0), view.getOrigin());
        });
        // A tick after the release leaves the origin unchanged.
        tool.getAutoScroller().actionPerformed(null);
        assertEquals(new Point2D.Double(80, 0), view.getOrigin());

        // the other button drags the content along
        Mouse.gesture(view, MouseEvent.BUTTON3, 50, 50, 60, 50, 70, 80);
        // The drag moves 20 pixels right and 30 down, so the origin goes from (80,0) to (60,-30).
        assertEquals(new Point2D.Double(60, -30), view.getOrigin());

        tool.setActive(false);
        assertEquals(0, view.getLocationX());
    }

    @Test
    void navigationToolOpensItsPopupOnPress() {
        GraphView view = view();
        Component[] shownOn = new Component[1];
        int[] at = new int[2];
        NavigationTool tool = new NavigationTool(view);
        tool.setPopup(new EditorPopup() {
            public void show(Component invoker, int x, int y) {
                shownOn[0] = invoker;
                at[0] = x;
                at[1] = y;
            }
        });
        Mouse.gesture(view, MouseEvent.BUTTON1, 33, 44);
        assertSame(view.getCanvasComponent(), shownOn[0]);
        assertEquals(33, at[0]);
        assertEquals(44, at[1]);
        // A press and release at one point show the popup at (33,44) on the canvas and leave the
        // origin at (0,0).
        assertEquals(new Point2D.Double(0, 0), view.getOrigin());
    }
}
