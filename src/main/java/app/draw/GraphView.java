package app.draw;

import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.Node2;
import app.graph.NodeCursor;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;

/**
 * Editing view of a diagram graph. Its Swing canvas shows the world through a transform: the
 * world point at the origin is the canvas' upper-left corner, and a world unit is zoom pixels.
 * The canvas paints the graph with the renderer, then the overlays, and hands its mouse events to
 * the current mouse mode.
 */
public class GraphView {
    /** Distance in pixels within which a bend is hit. */
    private static final double BEND_RADIUS = 5;

    private Graph graph;

    private double originX;

    private double originY;

    private double zoom = 1;

    private GraphElement renderer = new CanvasRenderer();

    private final List overlays = new ArrayList();

    /** Installed modes, the current one last. */
    private final List modes = new ArrayList();

    private int locationX;

    private int locationY;

    private final RenderingHints renderingHints = new RenderingHints(null);

    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

    private final Canvas canvas = new Canvas();

    public GraphView() {
    }

    public GraphView(Graph graph) {
        setGraph(graph);
    }

    /** The Swing component that paints the view and takes its mouse events. */
    public JComponent getCanvasComponent() {
        return canvas;
    }

    public Graph getGraph() {
        return graph;
    }

    public void setGraph(Graph graph) {
        Graph old = this.graph;
        if (old != null) {
            old.removeView(this);
        }
        this.graph = graph;
        if (graph != null) {
            graph.addView(this);
        }
        changes.firePropertyChange("Graph2D", old, graph);
        repaint();
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        changes.addPropertyChangeListener(property, listener);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        changes.removePropertyChangeListener(property, listener);
    }

    public double toModelX(int viewX) {
        return originX + viewX / zoom;
    }

    public double toModelY(int viewY) {
        return originY + viewY / zoom;
    }

    /** The world point at the canvas' upper-left corner. */
    public Point2D getOrigin() {
        return new Point2D.Double(originX, originY);
    }

    public void setOrigin(double x, double y) {
        originX = x;
        originY = y;
    }

    public double getScale() {
        return zoom;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
        repaint();
    }

    public void updateView() {
        repaint();
    }

    public void repaint() {
        canvas.repaint();
    }

    public Cursor getCursor() {
        return canvas.getCursor();
    }

    public void setCursor(Cursor cursor) {
        canvas.setCursor(cursor);
    }

    /** Navigation anchor inside the view (not the canvas' place in its parent). */
    public int getLocationX() {
        return locationX;
    }

    public int getLocationY() {
        return locationY;
    }

    public void setLocation(int x, int y) {
        locationX = x;
        locationY = y;
        repaint();
    }

    /** A drawable in world coordinates, painted over the graph. */
    public void addOverlay(Drawable overlay) {
        overlays.add(overlay);
        repaint();
    }

    public void removeOverlay(Drawable overlay) {
        overlays.remove(overlay);
        repaint();
    }

    /** The hints the canvas paints with; changes take effect on the next paint. */
    public RenderingHints getRenderingHints() {
        return renderingHints;
    }

    /**
     * The topmost node at the world point, else a bend there, else an edge passing there.
     */
    public HitResult hitTest(double x, double y) {
        if (graph != null) {
            Node2 hitNode = null;
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                if (graph.getAnchor(nc.node()).contains(x, y)) {
                    hitNode = nc.node();
                }
            }
            if (hitNode != null) {
                return new HitResult(hitNode, null, null);
            }
            Edge hitEdge = null;
            for (EdgeIterator ec = graph.edges(); ec.ok(); ec.next()) {
                Connector route = graph.routeOf(ec.edge());
                for (PointCursor pc = route.pointCursor(); pc.ok(); pc.next()) {
                    Link bend = pc.current();
                    if (app.geom.Point2.distance(x, y, bend.getX(), bend.getY()) <= BEND_RADIUS / zoom) {
                        return new HitResult(null, ec.edge(), bend);
                    }
                }
                if (route.containsPoint(x, y)) {
                    hitEdge = ec.edge();
                }
            }
            if (hitEdge != null) {
                return new HitResult(null, hitEdge, null);
            }
        }
        return new HitResult(null, null, null);
    }

    void pushMode(BaseMouseEditor mode) {
        modes.remove(mode);
        modes.add(mode);
    }

    void removeMode(BaseMouseEditor mode) {
        modes.remove(mode);
    }

    /**
     * The canvas: paints the graph and the overlays through the view's transform and hands its
     * mouse events to the current mode.
     */
    private class Canvas extends JComponent implements MouseListener, MouseMotionListener {
        Canvas() {
            setPreferredSize(new Dimension(640, 480));
            setOpaque(true);
            setBackground(Color.white);
            addMouseListener(this);
            addMouseMotionListener(this);
        }

        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setColor(getBackground());
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.addRenderingHints(renderingHints);
                g2.scale(zoom, zoom);
                g2.translate(-originX, -originY);
                if (graph != null) {
                    renderer.paint(g2, graph);
                }
                for (int i = 0; i < overlays.size(); i++) {
                    ((Drawable) overlays.get(i)).draw(g2);
                }
            } finally {
                g2.dispose();
            }
        }

        private void handle(MouseEvent e) {
            if (!modes.isEmpty()) {
                ((BaseMouseEditor) modes.get(modes.size() - 1)).dispatch(e);
            }
        }

        public void mousePressed(MouseEvent e) {
            handle(e);
        }

        public void mouseReleased(MouseEvent e) {
            handle(e);
        }

        public void mouseDragged(MouseEvent e) {
            handle(e);
        }

        public void mouseMoved(MouseEvent e) {
            handle(e);
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }
    }
}
