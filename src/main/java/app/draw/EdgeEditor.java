package app.draw;

import app.geom.Point2;
import app.graph.EdgeIterator;
import app.graph.NodeCursor;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Snapping helper of the orthogonal edge editor. A session (initialize ... uninstall) collects the
 * coordinates the dragged handles may snap to, and what moves; snap turns a dragged point into
 * the point to use.
 */
public class EdgeEditor {
    /** Distance in pixels within which a moved coordinate snaps. */
    private static final double TOLERANCE = 5;

    private GraphView view;

    private boolean showingGuides;

    private boolean snappingToSegments;

    private boolean snappingToNodes;

    private boolean snappingToBends;

    private boolean snappingToGrid;

    private boolean showingPreview;

    /** Candidates: {Double coordinate, Link or null, Link or null} of the bends they come from. */
    private final List candidatesX = new ArrayList();

    private final List candidatesY = new ArrayList();

    private Point2 anchor;

    private final Set moving = new HashSet();

    private final Set movingLinks = new HashSet();

    private final List movers = new ArrayList();

    private Drawable guides;

    public EdgeEditor(GraphView view) {
        this.view = view;
    }

    public void setShowingGuides(boolean on) {
        showingGuides = on;
    }

    public void setSnappingToSegments(boolean on) {
        snappingToSegments = on;
    }

    public void setSnappingToNodes(boolean on) {
        snappingToNodes = on;
    }

    public void setSnappingToBends(boolean on) {
        snappingToBends = on;
    }

    /** The view has no grid; the setting is kept for a view that has one. */
    public void setSnappingToGrid(boolean on) {
        snappingToGrid = on;
    }

    /** Nothing draws a preview: the drag moves the bends themselves; the setting is kept. */
    public void setShowingPreview(boolean on) {
        showingPreview = on;
    }

    /**
     * Starts a session on view: collects the coordinates of the segments, bends and nodes there.
     */
    public void initialize(GraphView view) {
        uninstall();
        this.view = view;
        Graph graph = view.getGraph();
        for (EdgeIterator ec = graph.edges(); ec.ok(); ec.next()) {
            Connector route = graph.routeOf(ec.edge());
            Point2 p = graph.sourcePoint(ec.edge());
            Link prev = null;
            for (int i = 0; i <= route.size(); i++) {
                Link bend = i < route.size() ? route.getLink(i) : null;
                Point2 q = bend != null ? bend.getPosition() : graph.targetPoint(ec.edge());
                if (snappingToSegments && p.y == q.y)
                    candidatesY.add(new Object[] {Double.valueOf(p.y), prev, bend});
                if (snappingToSegments && p.x == q.x)
                    candidatesX.add(new Object[] {Double.valueOf(p.x), prev, bend});
                if (snappingToBends && bend != null) {
                    candidatesX.add(new Object[] {Double.valueOf(q.x), bend, null});
                    candidatesY.add(new Object[] {Double.valueOf(q.y), bend, null});
                }
                p = q;
                prev = bend;
            }
        }
        if (snappingToNodes) {
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Anchor2 box = graph.getAnchor(nc.node());
                candidatesX.add(new Object[] {Double.valueOf(box.getCenterX()), null, null});
                candidatesY.add(new Object[] {Double.valueOf(box.getCenterY()), null, null});
            }
        }
    }

    /**
     * What moves in this session: the press point, the moved nodes and the handles that move with
     * the drag (extra is not used).
     */
    public void addPoints(Point2 anchor, Set movedNodes, Set endpointHandles, Set segmentHandles, Object extra) {
        this.anchor = anchor;
        addMoving(endpointHandles);
        addMoving(segmentHandles);
    }

    public void addPair(EdgePair pair) {
        addMoving(java.util.Arrays.asList(new Object[] {pair.getFirst(), pair.getSecond()}));
    }

    private void addMoving(Collection ends) {
        for (Iterator it = ends.iterator(); it.hasNext(); ) {
            Object end = it.next();
            moving.add(end);
            if (end instanceof EndpointHandle)
                movingLinks.add(((EndpointHandle) end).getLink());
        }
    }

    public void addMover(PointMover mover) {
        movers.add(mover);
    }

    /**
     * The point to use for the dragged point p: the point movers adjust it first; then on each axis
     * they left free, the drag snaps so that a moved handle meets a candidate coordinate that lies
     * within the tolerance (in pixels).
     */
    public Point2 snap(Point2 p) {
        Point2D.Double q = new Point2D.Double(p.x, p.y);
        Point2 from = anchor != null ? anchor : p;
        byte fixed = 0;
        for (int i = 0; i < movers.size(); i++) {
            PointMover mover = (PointMover) movers.get(i);
            if (Point2.distance(from.x, from.y, q.x, q.y) <= mover.getTolerance())
                fixed |= mover.move(from, q, fixed);
        }
        double snapX = Double.NaN;
        double snapY = Double.NaN;
        if ((fixed & 1) == 0) {
            double[] s = snapAxis(q.x - from.x, true);
            q.x = from.x + s[0];
            snapX = s[1];
        }
        if ((fixed & 2) == 0) {
            double[] s = snapAxis(q.y - from.y, false);
            q.y = from.y + s[0];
            snapY = s[1];
        }
        showGuides(snapX, snapY);
        return new Point2(q.x, q.y);
    }

    /** {delta to use, coordinate snapped to or NaN}. */
    private double[] snapAxis(double delta, boolean xAxis) {
        int bit = xAxis ? 1 : 2;
        List candidates = xAxis ? candidatesX : candidatesY;
        double best = TOLERANCE / view.getScale();
        double[] result = new double[] {delta, Double.NaN};
        for (Iterator it = moving.iterator(); it.hasNext(); ) {
            EdgeEnd end = (EdgeEnd) it.next();
            if ((end.getDirections() & bit) == 0)
                continue;
            double start = xAxis ? end.getPoint().x : end.getPoint().y;
            for (int i = 0; i < candidates.size(); i++) {
                Object[] c = (Object[]) candidates.get(i);
                if (movingLinks.contains(c[1]) || movingLinks.contains(c[2]))
                    continue;
                double value = ((Double) c[0]).doubleValue();
                double d = Math.abs(value - (start + delta));
                if (d < best) {
                    best = d;
                    result[0] = value - start;
                    result[1] = value;
                }
            }
        }
        return result;
    }

    private void showGuides(double x, double y) {
        removeGuides();
        if (!showingGuides || (Double.isNaN(x) && Double.isNaN(y)))
            return;
        Rectangle box = view.getGraph().getBoundingBox();
        box.grow(20, 20);
        GeneralPath lines = new GeneralPath();
        if (!Double.isNaN(x)) {
            lines.moveTo((float) x, (float) box.getMinY());
            lines.lineTo((float) x, (float) box.getMaxY());
        }
        if (!Double.isNaN(y)) {
            lines.moveTo((float) box.getMinX(), (float) y);
            lines.lineTo((float) box.getMaxX(), (float) y);
        }
        guides = new ColoredPath(lines, null, Color.lightGray);
        view.addOverlay(guides);
    }

    private void removeGuides() {
        if (guides != null) {
            view.removeOverlay(guides);
            guides = null;
        }
    }

    /** No snapping for this step: the guides go. */
    public void reset() {
        removeGuides();
    }

    /** Ends the session. */
    public void uninstall() {
        removeGuides();
        candidatesX.clear();
        candidatesY.clear();
        moving.clear();
        movingLinks.clear();
        movers.clear();
        anchor = null;
    }

    /**
     * End of a moved piece: its start position, the axes it may move on (bit 1 x, bit 2 y) and the
     * offset of the last move.
     */
    public static class EdgeEnd {
        private final Point2 start;

        private final byte directions;

        private double dx;

        private double dy;

        public EdgeEnd(Point2 start, byte directions) {
            this.start = start;
            this.directions = directions;
        }

        public Point2 getPoint() {
            return start;
        }

        public double getDx() {
            return dx;
        }

        public double getDy() {
            return dy;
        }

        byte getDirections() {
            return directions;
        }

        /** Moves the end from its start by the offset, on its axes only. */
        void moveBy(double dx, double dy) {
            this.dx = (directions & 1) != 0 ? dx : 0;
            this.dy = (directions & 2) != 0 ? dy : 0;
        }
    }

    /** Two ends moved together. */
    public static class EdgePair {
        private final EdgeEnd first;

        private final EdgeEnd second;

        public EdgePair(EdgeEnd first, EdgeEnd second) {
            this.first = first;
            this.second = second;
        }

        public EdgeEnd getFirst() {
            return first;
        }

        public EdgeEnd getSecond() {
            return second;
        }

        /** Both ends from their start positions, each on its allowed axes. */
        public void move(double dx, double dy) {
            first.moveBy(dx, dy);
            second.moveBy(dx, dy);
        }
    }

    /** A bend as a moved end. */
    public static class EndpointHandle extends EdgeEnd {
        private final Link bend;

        public EndpointHandle(Link bend, Point2 start, byte directions) {
            super(start, directions);
            this.bend = bend;
        }

        public Link getLink() {
            return bend;
        }

        void moveBy(double dx, double dy) {
            super.moveBy(dx, dy);
            bend.setPosition(getPoint().x + getDx(), getPoint().y + getDy());
        }
    }

    /** The end of a route at an edge port (offset from the node centre) as a moved end. */
    public static class SegmentHandle extends EdgeEnd {
        private final Anchor port;

        private final double startX;

        private final double startY;

        public SegmentHandle(Anchor port, Point2 start, byte directions) {
            super(start, directions);
            this.port = port;
            startX = port.getX();
            startY = port.getY();
        }

        void moveBy(double dx, double dy) {
            super.moveBy(dx, dy);
            moveSegment(dx, dy);
        }

        /** Moves the port offset from its start by the offset, on the allowed axes. */
        public void moveSegment(double dx, double dy) {
            port.setLocation(startX + ((getDirections() & 1) != 0 ? dx : 0), startY + ((getDirections() & 2) != 0 ? dy : 0));
        }

        public double computeX(double dx) {
            return getPoint().x + ((getDirections() & 1) != 0 ? dx : 0);
        }

        public double computeY(double dy) {
            return getPoint().y + ((getDirections() & 2) != 0 ? dy : 0);
        }
    }
}
