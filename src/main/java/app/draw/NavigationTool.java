package app.draw;

import java.awt.Cursor;
import java.awt.geom.Point2D;

import app.util.Log;
import javax.swing.Timer;

/**
 * A tool for navigation with a canvas or a graph view. It realizes
 * panning of the canvas, an optional popup and auto scrolling.
 *
 * @see AutoScroller
 * @see EditorPopup
 */
public class NavigationTool extends BaseMouseEditor {

    private int lastX;
    private int lastY;
    private double startViewX;
    private double startViewY;

    private Timer scrollTimer;
    private AutoScroller autoScroller;
    
    private EditorPopup popup;
    private int savedX;
    private int savedY;
    private Cursor savedCursor;
    private Cursor cursor;
    private Cursor dragCursor;
    private boolean showPopup = true;

    /** Creates a navigation tool without a popup menu. */
    public NavigationTool(GraphView context) {
        super(context);
        init();
    }

    /**
     * Creates a navigation tool without a popup menu.
     */
    public NavigationTool() {
        init();
    }

    /**
     * Shared by both constructors. The cursors set here are what setActive and the drag methods
     * install.
     */
    private void init() {
        setModeName("NAVIGATION_MODE");
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        setDragCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        autoScroller = new AutoScroller(null, 0, 0);
    }

    /**
     * Activation saves the view's location and cursor. Deactivation restores whatever the last
     * activation saved.
     */
    public void setActive(boolean active) {
        super.setActive(active);

        if(active) {
            savedX = view.getLocationX();
            savedY = view.getLocationY();
            savedCursor = view.getCursor();

            if(showPopup) {
                view.setLocation(21, 31);
            }

            view.setCursor(cursor);
            view.repaint();
        }
        else {
            view.setLocation(savedX, savedY);
            view.setCursor(savedCursor);
            view.repaint();
        }
    }

    public boolean isShowPopup() {
        return showPopup;
    }

    public void setShowPopup(boolean showPopup) {
        this.showPopup = showPopup;
    }

    public EditorPopup getPopup() {
        return popup;
    }

    public void setPopup(EditorPopup popup) {
        Log.trace(this, "setting the popup");
        this.popup = popup;
    }

    /** Remembers the mouse position and view origin and shows the drag cursor. */
    public void onDragBegin(double x, double y) {
        lastX = mouseX;
        lastY = mouseY;
        Point2D origin = view.getOrigin();
        startViewX = origin.getX();
        startViewY = origin.getY();
        view.setCursor(dragCursor);
    }
    /** Starts auto scrolling, or opens the popup if one is set. */
    public void onPress(double x, double y) {
        // Without a popup a press starts auto scrolling. With a popup it only opens the popup.
        if(getPopup()==null) {
            lastX = mouseX;
            lastY = mouseY;
            autoScroller.begin(view, x,y);
            // A new timer is made on each press, after the one of an unreleased press is stopped.
            // It fires every 20 ms and coalesces queued ticks so that slow repaints do not pile up
            // events.
            if(scrollTimer!=null) {
                scrollTimer.stop();
            }
            scrollTimer = new Timer(20, autoScroller);
            scrollTimer.setCoalesce(true);
            scrollTimer.setDelay(20);
            scrollTimer.setInitialDelay(20);
            scrollTimer.setRepeats(true);
            autoScroller.refresh();
            scrollTimer.start();
        } else {
            openPopup(getPopup(), canvas, null, null);
        }
    }

     /** Stops auto scrolling. */
    public void onRelease(double x, double y) {
        // Stops and drops the timer only when auto scrolling was started by a press.
        if(getPopup()==null && scrollTimer!=null) {
            scrollTimer.stop();
            autoScroller.reset();
            scrollTimer = null;
        }
    }

    public void onDragEnd(double x, double y) {
        view.setCursor(cursor);
    }

    /* Moves the view origin by the distance dragged since onDragBegin. */
    public void onDragMove(double x, double y) {
        // Unlike onDrag, lastX and lastY are not updated here, so the offset is the total since
        // onDragBegin and is applied to the saved start origin.
        double dx = mouseX-lastX;
        double dy = mouseY-lastY;
        view.setOrigin(startViewX - dx/view.getScale(), startViewY - dy/view.getScale());
        view.repaint();
    }

    /* Updates the auto scroll offset from the mouse movement. */
    public void onDrag(double x, double y) {
        if(autoScroller!=null) {
            // The scroller is restarted at the press point in model coordinates, and its offset is
            // the mouse travel in model units.
            autoScroller.begin(view, view.toModelX(lastX), view.toModelY(lastY));
            autoScroller.refresh();
            autoScroller.setOffset((mouseX-lastX)/view.getScale(), (mouseY-lastY)/view.getScale());
        }
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public Cursor getDragCursor() {
        return dragCursor;
    }

    public void setDragCursor(Cursor dragCursor) {
        this.dragCursor = dragCursor;
    }

    public AutoScroller getAutoScroller() {
        return autoScroller;
    }

}
