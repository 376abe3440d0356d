package app.geometry;

import app.geom.Polyline;
import app.graph.Edge;
import app.graph.GraphEvent;
import app.graph.LinkedChain;
import app.graph.Node2;
import app.graph.Settings;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A layout graph: every node has a rectangle, every edge a path whose port points are kept relative to the end
 * nodes' centres and whose bends are absolute.
 */
public class Environment extends Settings {
    private final Map<Object, Bounds> boxes = new HashMap<>();
    private final Map<Object, EdgePath> paths = new HashMap<>();
    private final Map<Object, java.util.List<Object>> labels = new HashMap<>();

    public Environment() {
    }

    /** The live rectangle of the node. */
    public Point2 getBox(Object node) {
        return boxes.computeIfAbsent(node, k -> new Bounds(0.0, 0.0, 30.0, 30.0));
    }

    public Point2 boxOf(Object node) {
        return getBox(node);
    }

    public double getX(Node2 n) {
        return getBox(n).getX();
    }

    public double getY(Node2 n) {
        return getBox(n).getY();
    }

    public double getWidth(Node2 n) {
        return getBox(n).getWidth();
    }

    public double getHeight(Node2 n) {
        return getBox(n).getHeight();
    }

    public double getCenterX(Node2 n) {
        Point2 b = getBox(n);
        return b.getX() + b.getWidth() / 2.0;
    }

    public double getCenterY(Node2 n) {
        Point2 b = getBox(n);
        return b.getY() + b.getHeight() / 2.0;
    }

    public Point2D getCenter(Node2 n) {
        return new Point2D(getCenterX(n), getCenterY(n));
    }

    public void setCenter(Node2 n, double x, double y) {
        Point2 b = getBox(n);
        b.setLocation(x - b.getWidth() / 2.0, y - b.getHeight() / 2.0);
    }

    /** Moves the node's upper-left corner to (x, y). */
    public void setLocation(Node2 n, double x, double y) {
        getBox(n).setLocation(x, y);
    }

    public void setSize(Node2 n, double w, double h) {
        getBox(n).setSize(w, h);
    }

    /** A copy of the node's rectangle. */
    public Bounds nodeBounds(Node2 n) {
        return new Bounds(getBox(n));
    }

    /** The areas reserved for the node. */
    public Reservation[] getReservations(Node2 n) {
        return routeState().reservationsOf(n);
    }

    /** The areas the edge keeps clear. */
    public Obstruction[] getObstructions(Edge e) {
        return routeState().obstructionsOf(e);
    }

    private RouteState routeState;

    /** The reservations and obstructions of this graph. */
    RouteState routeState() {
        if (routeState == null) {
            routeState = new RouteState();
        }
        return routeState;
    }

    /** The node's position in the order of {@link #nodes()}. */
    public int getRank(Node2 n) {
        return n.index();
    }

    /** A copy of the node's layout record, to be given to {@link #setNodeData}. */
    public Object getNodeData(Node2 n) {
        return nodeBounds(n);
    }

    public void setNodeData(Node2 n, Object data) {
        Point2 src = (Point2) data;
        Point2 b = getBox(n);
        b.setSize(src.getWidth(), src.getHeight());
        b.setLocation(src.getX(), src.getY());
    }

    /** The live path of the edge. */
    public EdgePath getEdgeLayout(Object edge) {
        return paths.computeIfAbsent(edge, k -> new Sorts());
    }

    public EdgePath getLayout(Object edge) {
        return getEdgeLayout(edge);
    }

    /** The source port as an absolute point. */
    public app.geom.Point2 getSourcePoint(Edge e) {
        app.geom.Point2 p = getEdgeLayout(e).getSourcePoint();
        return new app.geom.Point2(getCenterX(e.source()) + p.x, getCenterY(e.source()) + p.y);
    }

    public app.geom.Point2 getTargetPoint(Edge e) {
        app.geom.Point2 p = getEdgeLayout(e).getTargetPoint();
        return new app.geom.Point2(getCenterX(e.target()) + p.x, getCenterY(e.target()) + p.y);
    }

    /** Sets the source port from an absolute point. */
    public void setSourcePoint(Edge e, app.geom.Point2 p) {
        getEdgeLayout(e).setSourcePoint(new app.geom.Point2(p.x - getCenterX(e.source()), p.y - getCenterY(e.source())));
    }

    public void setTargetPoint(Edge e, app.geom.Point2 p) {
        getEdgeLayout(e).setTargetPoint(new app.geom.Point2(p.x - getCenterX(e.target()), p.y - getCenterY(e.target())));
    }

    /** The source port relative to the source node's centre. */
    public Point2D sourcePointOf(Edge e) {
        app.geom.Point2 p = getEdgeLayout(e).getSourcePoint();
        return new Point2D(p.x, p.y);
    }

    /** The target port relative to the target node's centre. */
    public Point2D targetPointOf(Edge e) {
        app.geom.Point2 p = getEdgeLayout(e).getTargetPoint();
        return new Point2D(p.x, p.y);
    }

    /** The absolute source port, the bends and the absolute target port. */
    public Polyline getPath(Edge e) {
        EdgePath l = getEdgeLayout(e);
        app.geom.Point2[] pts = new app.geom.Point2[l.pointCount() + 2];
        pts[0] = getSourcePoint(e);
        for (int i = 0; i < l.pointCount(); i++) {
            pts[i + 1] = l.getPoint(i);
        }
        pts[pts.length - 1] = getTargetPoint(e);
        return new Polyline(pts);
    }

    /** A copy of the bends. */
    public LinkedChain getPoints(Edge e) {
        EdgePath l = getEdgeLayout(e);
        LinkedChain pts = new LinkedChain();
        for (int i = 0; i < l.pointCount(); i++) {
            pts.addLast(l.getPoint(i));
        }
        return pts;
    }

    /** Sets the whole path: the first point is the source port, the last the target port, the rest the bends. */
    public void setPath(Edge e, LinkedChain pts) {
        EdgePath l = getEdgeLayout(e);
        l.clearPoints();
        Iterator<Object> it = pts.iterator();
        setSourcePoint(e, (app.geom.Point2) it.next());
        app.geom.Point2 last = null;
        while (it.hasNext()) {
            if (last != null) {
                l.addPoint(last.x, last.y);
            }
            last = (app.geom.Point2) it.next();
        }
        setTargetPoint(e, last != null ? last : getSourcePoint(e));
    }

    public void beginEdgeUpdate(Edge e) {
        fire(GraphEvent.PRE_EDGE_CHANGE, e);
    }

    public void endEdgeUpdate(Edge e) {
        fire(GraphEvent.POST_EDGE_CHANGE, e);
    }

    /** Attaches a label to a node (an app.layout.NodeLabel) or to an edge (a Label). */
    public void addLabel(Object element, Object label) {
        labels.computeIfAbsent(element, k -> new java.util.ArrayList<>()).add(label);
    }

    /** The labels of the edge; never null. */
    public Label[] labelsOf(Object edge) {
        return labels.getOrDefault(edge, java.util.Collections.emptyList()).toArray(new Label[0]);
    }

    /** The labels of the node; never null. */
    public app.layout.NodeLabel[] nodeLabelsOf(Object node) {
        return labels.getOrDefault(node, java.util.Collections.emptyList()).toArray(new app.layout.NodeLabel[0]);
    }
}
