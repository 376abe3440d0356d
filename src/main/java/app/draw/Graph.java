package app.draw;

import app.graph.ChainNode;
import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.EdgeLabelData;
import app.graph.Node;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.Settings;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Diagram graph: a graph whose nodes and edges each carry a drawing (a node realizer, an edge
 * realizer). New elements get a copy of the default drawings.
 */
public class Graph extends Settings {
    private final Map nodeRealizers = new HashMap();

    private final Map edgeRealizers = new HashMap();

    private Anchor2 defaultRealizer = new ShapeNodeRealizer();

    private Connector defaultConnector = new CurvedConnector2();

    private java.net.URL sourceUrl;

    private boolean modified;

    public Graph() {
        addListener(event -> modified = true);
    }

    public Node createNode() {
        return createNode(defaultRealizer.createCopy());
    }

    public Node createNode(Anchor2 realizer) {
        Node node = super.createNode();
        setRealizer(node, realizer);
        return node;
    }

    /** A node with the default drawing, its upper-left corner at (x, y). */
    public Node createNode(double x, double y) {
        Node node = createNode();
        getAnchor(node).setLocation(x, y);
        return node;
    }

    public Edge createEdge(Node2 source, Node2 target) {
        return createEdge(source, target, defaultConnector.getInstance());
    }

    public Edge createEdge(Node2 source, Node2 target, Connector realizer) {
        Edge edge = super.createEdge(source, target);
        setRealizer(edge, realizer);
        return edge;
    }

    public Anchor2 getAnchor(Node2 node) {
        return (Anchor2) nodeRealizers.get(node);
    }

    public void setRealizer(Node2 node, Anchor2 realizer) {
        Anchor2 old = (Anchor2) nodeRealizers.put(node, realizer);
        if (old != null && old != realizer)
            old.node = null;
        realizer.node = node;
        for (EdgeIterator ec = node.edges(); ec.ok(); ec.next())
            routeOf(ec.edge()).markDirty();
    }

    public Connector routeOf(Edge edge) {
        return (Connector) edgeRealizers.get(edge);
    }

    public void setRealizer(Edge edge, Connector realizer) {
        Connector old = (Connector) edgeRealizers.put(edge, realizer);
        if (old != null && old != realizer)
            old.bind(null);
        realizer.bind(edge);
    }

    /** Resizes the node's drawing, keeping its upper-left corner. */
    public void setSize(Node2 node, double width, double height) {
        getAnchor(node).setSize(width, height);
    }

    public Anchor2 getDefaultRealizer() {
        return defaultRealizer;
    }

    public Connector getDefaultConnector() {
        return defaultConnector;
    }

    /** The file the graph was last read from or written to, or null. */
    public java.net.URL getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(java.net.URL url) {
        sourceUrl = url;
    }

    /** Whether nodes or edges were added or removed since the last markSaved. */
    public boolean isModified() {
        return modified;
    }

    public void markSaved() {
        modified = false;
    }

    /** The selected nodes. */
    public NodeCursor selectedNodes() {
        List selected = new ArrayList();
        for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
            if (getAnchor(nc.node()).isSelected())
                selected.add(nc.node());
        }
        return new EdgeLabelData(selected).nodes();
    }

    /** The selected bends. */
    public PointCursor selectedBends() {
        List selected = new ArrayList();
        for (EdgeIterator ec = edges(); ec.ok(); ec.next()) {
            for (ChainNode cell = routeOf(ec.edge()).points.firstCell(); cell != null; cell = cell.next()) {
                if (((Link) cell.getValue()).isActive())
                    selected.add(cell.getValue());
            }
        }
        return new BendCursor(selected);
    }

    public void setSelected(Node2 node, boolean selected) {
        getAnchor(node).setSelected(selected);
    }

    public void setSelected(Edge edge, boolean selected) {
        routeOf(edge).setSelected(selected);
    }

    /** Union of the bounds of all drawings. */
    public Rectangle getBoundingBox() {
        Rectangle2D.Double box = new Rectangle2D.Double(0, 0, -1, -1);
        for (NodeCursor nc = nodes(); nc.ok(); nc.next())
            getAnchor(nc.node()).expandBounds(box);
        for (EdgeIterator ec = edges(); ec.ok(); ec.next())
            routeOf(ec.edge()).expandBounds(box);
        return box.width < 0 ? new Rectangle() : box.getBounds();
    }

    /** Absolute point of the edge's source port. */
    public app.geom.Point2 sourcePoint(Edge edge) {
        Anchor2 box = getAnchor(edge.source());
        Anchor port = routeOf(edge).getSourceOffsets();
        return new app.geom.Point2(port.computeX(box), port.computeY(box));
    }

    public app.geom.Point2 targetPoint(Edge edge) {
        Anchor2 box = getAnchor(edge.target());
        Anchor port = routeOf(edge).getTargetOffsets();
        return new app.geom.Point2(port.computeX(box), port.computeY(box));
    }

    // views and undo records (the editing view and its tools)

    /** The views showing this graph. */
    private final List views = new ArrayList();

    /** Undo records: {element, copy of its drawing} or {edge, position of a bend about to go}. */
    private final List backups = new ArrayList();

    private int updateDepth;

    void addView(GraphView view) {
        views.add(view);
    }

    void removeView(GraphView view) {
        views.remove(view);
    }

    /** Repaints every view showing this graph; inside beginUpdate/endUpdate once, at the end. */
    public void updateView() {
        if (updateDepth > 0)
            return;
        for (int i = 0; i < views.size(); i++)
            ((GraphView) views.get(i)).updateView();
    }

    /** Starts a compound change: views repaint once, at the matching endUpdate. */
    public void beginUpdate() {
        updateDepth++;
    }

    public void endUpdate() {
        if (updateDepth > 0)
            updateDepth--;
        updateView();
    }

    /** Backs up the drawings of these edges for undo, before they are edited. */
    public void backupEdges(EdgeIterator edges) {
        for (; edges.ok(); edges.next())
            backups.add(new Object[] {edges.edge(), routeOf(edges.edge()).getInstance()});
    }

    /** Backs up the drawings of these nodes for undo, before they are edited. */
    public void backupNodes(NodeCursor nodes) {
        for (; nodes.ok(); nodes.next())
            backups.add(new Object[] {nodes.node(), getAnchor(nodes.node()).createCopy()});
    }

    /** Notes for undo that the edge's bend at this position is about to be removed. */
    public void addBend(Edge edge, app.geom.Point2 at) {
        backups.add(new Object[] {edge, at});
    }

    /** The same note as addBend. */
    public void removeBend(Edge edge, app.geom.Point2 at) {
        addBend(edge, at);
    }
}
