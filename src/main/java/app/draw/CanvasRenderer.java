package app.draw;

import app.graph.Edge;
import app.graph.Node2;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

/**
 * Renders the paths and boxes of a graph model in the order of two {@link Vector2}s.
 *
 *
 * @see Vector2
 * @see NetworkView
 *
 */
public class CanvasRenderer
    implements PortSpec
{
    /** paint order of the full paint */
    private Vector2 paintOrder;

    /** paint order of the fast paint */
    private Vector2 fastPaintOrder;

    /**
     * optional object used as lock while rendering
     */
    private Object lock;

    /**
     * Creates a new instance of CanvasRenderer with a default paint order for
     * each paint.
     */
    public CanvasRenderer()
    {
        // Both views start as separate NetworkView instances, so neither is null.
        this(new NetworkView(), new NetworkView());
    }

    /**
     * Creates a new instance of CanvasRenderer and assigns the two paint orders.
     *
     * @param first the paint order of the full paint
     * @param second the paint order of the fast paint
     */
    public CanvasRenderer(Vector2 first, Vector2 second)
    {
        this.paintOrder = first;
        this.fastPaintOrder = second;
    }

    /**
     * Returns the paint order of the full paint.
     */
    public Vector2 getPaintOrder()
    {
        return paintOrder;
    }

    /**
     * Sets the paint order of the full paint.
     * @param view the paint order
     * @throws IllegalArgumentException if view is <code>null</code>
     */
    public void setPaintOrder(Vector2 view)
    {
        if (view == null) throw new IllegalArgumentException("null");
        paintOrder = view;
    }

    /**
     * Returns the paint order of the fast paint.
     */
    public Vector2 getFastPaintOrder()
    {
        return fastPaintOrder;
    }

    /**
     * Sets the paint order of the fast paint.
     * @param view the paint order
     * @throws IllegalArgumentException if view is <code>null</code>
     */
    public void setFastPaintOrder(Vector2 view)
    {
        if (view == null) throw new IllegalArgumentException("null");
        fastPaintOrder = view;
    }

    /**
     * Paints in the full paint order, using drawEdge and drawNode.
     */
    public void paint(Graphics2D g, Graph model)
    {
        paintWith(g, model, new FullDrawer());
    }

    /**
     * Paints in the fast paint order, using fillEdge and fillNode.
     */
    public void paintFast(Graphics2D g, Graph model)
    {
        paintWith(g, model, new FastDrawer());
    }

    /**
     * Elements lying wholly outside the clip are skipped. With no clip set, the model's bounding
     * box is the limit instead.
     */
    private void paintWith(Graphics2D g, Graph model, DrawStrategy ds)
    {
        Rectangle drawBounds = g.getClipBounds();
        if (drawBounds == null)
        {
            drawBounds = model.getBoundingBox();
        }

        Vector2 view = ds.getPaintOrder();

        // Read once, so a whole pass either locks every element or none, even if the lock
        // changes meanwhile.
        final boolean locking = isLocking();
        if (!locking)
        {
            /* no lock object: paint without locking */
            for (Iterator it = view.iterate(model, 3); it.hasNext();)
            {
                Object o = it.next();
                if (o instanceof Edge)
                {
                    Connector path = model.routeOf((Edge) o);

                    if (!intersectsEdge(path, drawBounds)) continue;

                    ds.drawEdge(g, path);
                    continue;
                }

                // Elements that are neither Edge nor Node2 are ignored.
                if (o instanceof Node2)
                {
                    Anchor2 box = model.getAnchor((Node2) o);
                    if (!intersectsNode(box, drawBounds)) continue;

                    ds.drawNode(g, box);
                }
            }
            return;
        }

        /* paint each element while holding its lock */
        for (Iterator it = view.iterate(model, 3); it.hasNext();)
        {
            Object o = it.next();
            if (o instanceof Edge)
            {
                Edge edge = (Edge) o;
                Connector path = model.routeOf(edge);
                // Here the lock is non-null, so every element locks that one shared object.
                // The continue inside the block releases it.
                synchronized (edgeLock(edge))
                {

                    /* check if the path intersects the given area */
                    if (!intersectsEdge(path, drawBounds)) continue;

                    ds.drawEdge(g, path);
                    continue;
                }
            }

            if (o instanceof Node2)
            {
                Node2 node = (Node2) o;
                Anchor2 box = model.getAnchor(node);
                synchronized (nodeLock(node))
                {

                    /* check if the box intersects the given area */
                    if (!intersectsNode(box, drawBounds)) continue;

                    ds.drawNode(g, box);
                }
            }
        }
    }

    /**
     * Lets both passes share one loop by picking the view and the pair of draw calls.
     */
    private static interface DrawStrategy
    {
        Vector2 getPaintOrder();

        void drawEdge(Graphics2D g, Connector path);

        void drawNode(Graphics2D g, Anchor2 box);
    }

    /**
     * Calls go through the protected methods of the outer class, so subclass overrides apply.
     */
    private final class FullDrawer
        implements DrawStrategy
    {
        public Vector2 getPaintOrder()
        {
            return CanvasRenderer.this.getPaintOrder();
        }

        public void drawEdge(Graphics2D g, Connector path)
        {
            CanvasRenderer.this.drawEdge(g, path);
        }

        public void drawNode(Graphics2D g, Anchor2 box)
        {
            CanvasRenderer.this.drawNode(g, box);
        }
    }

    /**
     * Same as FullDrawer, but with the fast paint order and the fill calls.
     */
    private final class FastDrawer
        implements DrawStrategy
    {
        public Vector2 getPaintOrder()
        {
            return CanvasRenderer.this.getFastPaintOrder();
        }

        public void drawEdge(Graphics2D g, Connector path)
        {
            CanvasRenderer.this.fillEdge(g, path);
        }

        public void drawNode(Graphics2D g, Anchor2 box)
        {
            CanvasRenderer.this.fillNode(g, box);
        }
    }

    /**
     * Renders a single path.
     * @param g the graphics context
     * @param path path to render
     */
    protected void drawEdge(Graphics2D g, Connector path)
    {
        path.paint(g);
    }

    /**
     * Renders a single box.
     * @param g the graphics context
     * @param box box to render
     */
    protected void drawNode(Graphics2D g, Anchor2 box)
    {
        box.paint(g);
    }

    /**
     * Renders a single path in the fast paint.
     * @param g the graphics context
     * @param path path to render
     */
    protected void fillEdge(Graphics2D g, Connector path)
    {
        path.draw(g);
    }

    /**
     * Renders a single box in the fast paint.
     * @param g the graphics context
     * @param box box to render
     */
    protected void fillNode(Graphics2D g, Anchor2 box)
    {
        box.fill(g);
    }

    /**
     * The shared rectangle is reused, and negative width and height make it empty before the box
     * adds its bounds. An empty result or an empty clip never intersects.
     */
    protected boolean intersectsNode(Anchor2 box, Rectangle2D clip)
    {
        Rectangle2D.Double r = ScratchBuffers.get().rect;
        r.height = -1.0;
        r.width = -1.0;
        box.expandBounds(r);

        return r.intersects(clip.getX(), clip.getY(),
                            clip.getWidth(), clip.getHeight());
    }

    protected boolean intersectsEdge(Connector path, Rectangle2D clip)
    {
        return path.intersectsRect(clip);
    }

    public Object getLock()
    {
        return lock;
    }

    /**
     * Sets an arbitrary object which is used as lock while rendering.
     */
    public void setLock(Object lock)
    {
        this.lock = lock;
    }

    /**
     * Locking is used whenever a lock object is set.
     */
    protected boolean isLocking()
    {
        return getLock() != null;
    }

    /**
     * Without a lock object, each element is its own lock.
     */
    protected Object edgeLock(Edge edge)
    {
        Object o = getLock();
        if (o == null) o = edge;
        return o;
    }

    protected Object nodeLock(Node2 node)
    {
        Object o = getLock();
        if (o == null) o = node;
        return o;
    }
}
