package app.draw;

/**
 * Mouse mode that owns an orthogonal edge editor and drives it: a press on an edge starts
 * routing, drags move the route, the release ends the session. (The editor is a child mode: its
 * own onDrag ends a session, so the view must not hand it events directly.)
 */
public class OrthogonalEditMode extends BaseMouseEditor {
    private final OrthogonalEdgeEditor editor = new OrthogonalEdgeEditor();

    public OrthogonalEditMode(GraphView view) {
        super(view);
        editor.attach(view);
    }

    public OrthogonalEdgeEditor getEditor() {
        return editor;
    }

    public void onPress(double x, double y) {
        editor.record(pressEvent);
        editor.startRouting(x, y);
    }

    public void onDrag(double x, double y) {
        editor.record(dragEvent);
        if (editor.isActive())
            editor.dragTo(x, y);
    }

    public void onRelease(double x, double y) {
        editor.record(releaseEvent);
        if (editor.isActive())
            editor.onDrag(x, y);
    }
}
