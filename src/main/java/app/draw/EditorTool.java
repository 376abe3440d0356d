package app.draw;

import app.graph.Edge;
import app.graph.EdgeAction;
import app.graph.NodeCursor;
import java.util.ArrayList;
import java.util.List;

/**
 * Selection-move mode: dragging moves the selected nodes and bends. A press on a bend or a node that
 * is not selected selects it alone first.
 */
public class EditorTool extends BaseMouseEditor {
    private double pressX;

    private double pressY;

    /** World point of the previous drag event; the next one moves the selection from there. */
    private double lastX;

    private double lastY;

    private boolean dragged;

    public EditorTool() {
    }

    public EditorTool(GraphView view) {
        super(view);
    }

    public void onPress(double x, double y) {
        pressX = lastX = x;
        pressY = lastY = y;
        dragged = false;
        HitResult hit = hitTest(x, y);
        Link bend = hit.getLink();
        Graph graph = getGraph();
        boolean newNode = bend == null && hit.isNodeHit() && !graph.getAnchor(hit.getNode()).isSelected();
        if (bend != null && !bend.isActive() || newNode) {
            for (NodeCursor nc = graph.selectedNodes(); nc.ok(); nc.next())
                graph.setSelected(nc.node(), false);
            for (PointCursor pc = graph.selectedBends(); pc.ok(); pc.next())
                pc.current().setHighlighted(false);
            if (newNode)
                graph.setSelected(hit.getNode(), true);
            else
                bend.setHighlighted(true);
            graph.updateView();
        }
    }

    public void onDrag(double x, double y) {
        startDrag(pressX, pressY, x, y);
        dragged = true;
    }

    public void onRelease(double x, double y) {
        if (dragged)
            finishDrag(pressX, pressY, x, y);
        dragged = false;
    }

    /**
     * Called for every drag event: moves the selected nodes and bends by the distance since the
     * previous event; the first event of a drag backs their drawings up for undo.
     */
    protected void startDrag(double pressX, double pressY, double x, double y) {
        Graph graph = getGraph();
        if (!dragged) {
            graph.backupNodes(graph.selectedNodes());
            List edges = new ArrayList();
            for (PointCursor pc = graph.selectedBends(); pc.ok(); pc.next()) {
                Edge edge = pc.current().getEdge();
                if (!edges.contains(edge)) {
                    edges.add(edge);
                    graph.backupEdges(new EdgeAction(edge).edges());
                }
            }
        }
        double dx = x - lastX;
        double dy = y - lastY;
        for (NodeCursor nc = graph.selectedNodes(); nc.ok(); nc.next()) {
            Anchor2 box = graph.getAnchor(nc.node());
            box.setLocation(box.getX() + dx, box.getY() + dy);
        }
        for (PointCursor pc = graph.selectedBends(); pc.ok(); pc.next()) {
            Link bend = pc.current();
            graph.routeOf(bend.getEdge()).moveHandle(bend, bend.getX() + dx, bend.getY() + dy);
        }
        lastX = x;
        lastY = y;
        graph.updateView();
    }

    /** Called on the release that ends a drag. */
    protected void finishDrag(double pressX, double pressY, double x, double y) {
        getGraph().updateView();
    }
}
