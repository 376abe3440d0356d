package app.draw;

import java.awt.Cursor;
import java.awt.geom.Point2D;

/**
 * A tool that pans the view while the mouse is dragged.
 */
public class PanTool extends BaseMouseEditor {

    private int lastX;
    private int lastY;

    /** Remembers the mouse position and shows the move cursor. */
    public void onPress(double x, double y) {
        // onDrag measures from these values, so a press must come before the first drag event.
        lastX = mouseX;
        lastY = mouseY;
        view.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
    }

    /** Restores the default cursor and ends the drag. */
    public void onRelease(double x, double y) {
        view.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        endDrag();
    }

    /* Moves the view origin by the distance dragged since the last event. */
    public void onDrag(double x, double y) {
        // Mouse movement is divided by the scale so the content follows the cursor at any zoom: 10
        // at scale 2 moves the origin by 5.
        double deltaX = mouseX - lastX;
        double deltaY = mouseY - lastY;
        Point2D origin = view.getOrigin();
        view.setOrigin(origin.getX() - deltaX / view.getScale(), origin.getY() - deltaY / view.getScale());
        view.repaint();
        // Movement is incremental, so the reference moves on each event.
        lastX = mouseX;
        lastY = mouseY;
    }

}
