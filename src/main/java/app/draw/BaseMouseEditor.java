package app.draw;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * Base of the mouse modes. The view hands its current mode the mouse events of its canvas; the
 * callbacks get world coordinates, while mouseX and mouseY hold the pixel position. A gesture of
 * the first button calls onPress, onDrag and onRelease; a gesture of another button calls
 * onDragBegin, onDragMove and onDragEnd.
 */
public abstract class BaseMouseEditor {
    protected GraphView view;

    /** The same view, as the parent of popups. */
    protected GraphView canvas;

    protected GraphView context;

    /** Pixel position of the last event. */
    protected int mouseX;

    protected int mouseY;

    /** The last press event. */
    protected MouseEvent pressEvent;

    protected MouseEvent dragEvent;

    protected MouseEvent releaseEvent;

    private boolean active;

    private String modeName;

    /** A button is down and endDrag was not called since the press. */
    private boolean inGesture;

    /** The gesture of the button down uses another button than the first. */
    private boolean secondButton;

    protected BaseMouseEditor() {
    }

    /** A mode installed on the view. */
    protected BaseMouseEditor(GraphView view) {
        install(view);
    }

    /** Makes this mode the view's current mouse mode; the mode before it resumes on uninstall. */
    public void install(GraphView view) {
        attach(view);
        view.pushMode(this);
    }

    /**
     * Gives this mode its view without making it the current mode: a child mode that its owner
     * drives (OrthogonalEdgeEditor) works on the view this way.
     */
    void attach(GraphView view) {
        this.view = view;
        this.canvas = view;
        this.context = view;
    }

    /** Stops receiving events; the mode installed before this one resumes. */
    public void uninstall() {
        if (view != null) {
            view.removeMode(this);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    protected void setModeName(String name) {
        modeName = name;
    }

    protected Graph getGraph() {
        return view.getGraph();
    }

    /** What lies at the world point; never null. */
    protected HitResult hitTest(double x, double y) {
        return view.hitTest(x, y);
    }

    /** The view has no grid, so coordinates pass unchanged. */
    protected double toX(double x) {
        return x;
    }

    protected double toY(double y) {
        return y;
    }

    /** The shift key, which asks for new bends where a segment would otherwise just move. */
    protected boolean isEnabledFor(MouseEvent e) {
        return e != null && (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
    }

    /** Ends the current gesture: its further drag and release events are ignored. */
    protected void endDrag() {
        inGesture = false;
    }

    /** Shows the popup on the canvas of parent at the mouse position. */
    protected void openPopup(EditorPopup popup, GraphView parent, Object x, Object y) {
        popup.show(parent.getCanvasComponent(), mouseX, mouseY);
    }

    /**
     * Takes the pixel position and the event into the fields, without a callback; a mode that
     * drives a child mode hands it its events this way.
     */
    void record(MouseEvent e) {
        mouseX = e.getX();
        mouseY = e.getY();
        switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                pressEvent = e;
                break;
            case MouseEvent.MOUSE_DRAGGED:
                dragEvent = e;
                break;
            case MouseEvent.MOUSE_RELEASED:
                releaseEvent = e;
                break;
            default:
                break;
        }
    }

    /** Called by the view for each mouse event of its canvas while this is its current mode. */
    void dispatch(MouseEvent e) {
        record(e);
        double x = view.toModelX(mouseX);
        double y = view.toModelY(mouseY);
        switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                inGesture = true;
                secondButton = e.getButton() != MouseEvent.BUTTON1;
                if (!secondButton) {
                    onPress(x, y);
                } else {
                    onDragBegin(x, y);
                }
                break;
            case MouseEvent.MOUSE_DRAGGED:
                if (!inGesture) {
                    break;
                }
                if (!secondButton) {
                    onDrag(x, y);
                } else {
                    onDragMove(x, y);
                }
                break;
            case MouseEvent.MOUSE_RELEASED:
                if (!inGesture) {
                    break;
                }
                inGesture = false;
                if (!secondButton) {
                    onRelease(x, y);
                } else {
                    onDragEnd(x, y);
                }
                break;
            case MouseEvent.MOUSE_MOVED:
                onMove(x, y);
                break;
            default:
                break;
        }
    }

    public void onPress(double x, double y) {
    }

    public void onRelease(double x, double y) {
    }

    public void onDrag(double x, double y) {
    }

    public void onDragBegin(double x, double y) {
    }

    public void onDragMove(double x, double y) {
    }

    public void onDragEnd(double x, double y) {
    }

    public void onMove(double x, double y) {
    }
}
