package app.draw;

import app.graph.Edge;
import app.graph.Node2;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

/**
 * Renders the paths and boxes of a graph model through two {@link Vector2}s.
 *
 *
 * @see Vector2
 * @see NetworkView
 *
 */
public class CanvasRenderer
    implements PortSpec
{
    /** first vector2 */
    private Vector2 source;

    /** second vector2 */
    private Vector2 target;

    /**
     * optional object used as lock while rendering
     */
    private Object selection;

    /**
     * Creates a new instance of CanvasRenderer with blank vector2s for the two
     * vector2s.
     */
    public CanvasRenderer()
    {
        // Both views start as separate NetworkView instances, so neither is null.
        this(new NetworkView(), new NetworkView());
    }

    /**
     * Creates a new instance of CanvasRenderer and assigns the two vector2s.
     *
     * @param first the first vector2
     * @param second the second vector2
     */
    public CanvasRenderer(Vector2 first, Vector2 second)
    {
        this.source = first;
        this.target = second;
    }

    /**
     * Returns the first vector2.
     */
    public Vector2 getFirst()
    {
        return source;
    }

    /**
     * Sets the first vector2.
     * @param view the first vector2
     * @throws IllegalArgumentException if view is <code>null</code>
     */
    public void setSource(Vector2 view)
    {
        if (view == null) throw new IllegalArgumentException("null");
        source = view;
    }

    /**
     * Returns the second vector2.
     */
    public Vector2 getSecond()
    {
        return target;
    }

    /**
     * Sets the second vector2.
     * @param view the second vector2
     * @throws IllegalArgumentException if view is <code>null</code>
     */
    public void setTarget(Vector2 view)
    {
        if (view == null) throw new IllegalArgumentException("null");
        target = view;
    }

    /**
     * Paints what the first view yields, using drawNode and drawLink.
     */
    public void paintSource(Graphics2D g, Graph model)
    {
        paintWith(g, model, new SourceDrawer());
    }

    /**
     * Paints what the second view yields, using fillNode and fillLink.
     */
    public void paintTarget(Graphics2D g, Graph model)
    {
        paintWith(g, model, new TargetDrawer());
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

        Vector2 view = ds.getSource();

        // Read once, so a whole pass either locks every element or none, even if the selection
        // changes meanwhile.
        final boolean selecting = isSelecting();
        if (!selecting)
        {
            /* no selection object: paint without locking */
            for (Iterator it = view.iterate(model, 3); it.hasNext();)
            {
                Object o = it.next();
                if (o instanceof Edge)
                {
                    Connector path = model.routeOf((Edge) o);

                    if (!intersectsNode(path, drawBounds)) continue;

                    ds.drawNode(g, path);
                    continue;
                }

                // Elements that are neither Edge nor Node2 are ignored.
                if (o instanceof Node2)
                {
                    Anchor2 linkBox = model.getAnchor((Node2) o);
                    if (!intersectsLink(linkBox, drawBounds)) continue;

                    ds.drawLink(g, linkBox);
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
                Edge l = (Edge) o;
                Connector path = model.routeOf(l);
                // Here the selection is non-null, so every element locks that one shared object.
                // The continue inside the block releases it.
                synchronized (nodeLock(l))
                {

                    /* check if the path intersects the given area */
                    if (!intersectsNode(path, drawBounds)) continue;

                    ds.drawNode(g, path);
                    continue;
                }
            }

            if (o instanceof Node2)
            {
                Node2 node = (Node2) o;
                Anchor2 linkBox = model.getAnchor(node);
                synchronized (linkLock(node))
                {

                    /* check if the box intersects the given area */
                    if (!intersectsLink(linkBox, drawBounds)) continue;

                    ds.drawLink(g, linkBox);
                }
            }
        }
    }

    /**
     * Lets both passes share one loop by picking the view and the pair of draw calls.
     */
    private static interface DrawStrategy
    {
        Vector2 getSource();

        void drawNode(Graphics2D g, Connector path);

        void drawLink(Graphics2D g, Anchor2 linkBox);
    }

    /**
     * Calls go through the protected methods of the outer class, so subclass overrides apply.
     */
    private final class SourceDrawer
        implements DrawStrategy
    {
        public Vector2 getSource()
        {
            return CanvasRenderer.this.getFirst();
        }

        public void drawNode(Graphics2D g, Connector path)
        {
            CanvasRenderer.this.drawNode(g, path);
        }

        public void drawLink(Graphics2D g, Anchor2 linkBox)
        {
            CanvasRenderer.this.drawLink(g, linkBox);
        }
    }

    /**
     * Same as SourceDrawer, but with the second view and the fill calls.
     */
    private final class TargetDrawer
        implements DrawStrategy
    {
        public Vector2 getSource()
        {
            return CanvasRenderer.this.getSecond();
        }

        public void drawNode(Graphics2D g, Connector path)
        {
            CanvasRenderer.this.fillNode(g, path);
        }

        public void drawLink(Graphics2D g, Anchor2 linkBox)
        {
            CanvasRenderer.this.fillLink(g, linkBox);
        }
    }

    /**
     * Renders a single path.
     * @param g the graphics context
     * @param path path to render
     */
    protected void drawNode(Graphics2D g, Connector path)
    {
        path.paint(g);
    }

    /**
     * Renders a single box.
     * @param g the graphics context
     * @param linkBox box to render
     */
    protected void drawLink(Graphics2D g, Anchor2 linkBox)
    {
        linkBox.paint(g);
    }

    /**
     * Renders a single path through the second vector2.
     * @param g the graphics context
     * @param path path to render
     */
    protected void fillNode(Graphics2D g, Connector path)
    {
        path.draw(g);
    }

    /**
     * Renders a single box through the second vector2.
     * @param g the graphics context
     * @param linkBox box to render
     */
    protected void fillLink(Graphics2D g, Anchor2 linkBox)
    {
        linkBox.fill(g);
    }

    /**
     * The shared rectangle is reused, and negative width and height make it empty before the box
     * adds its bounds. An empty result or an empty clip never intersects.
     */
    protected boolean intersectsLink(Anchor2 box, Rectangle2D clip)
    {
        Rectangle2D.Double r = ScratchBuffers.get().rect;
        r.height = -1.0;
        r.width = -1.0;
        box.expandBounds(r);

        return r.intersects(clip.getX(), clip.getY(),
                            clip.getWidth(), clip.getHeight());
    }

    protected boolean intersectsNode(Connector path, Rectangle2D clip)
    {
        return path.intersectsRect(clip);
    }

    public Object getSelection()
    {
        return selection;
    }

    /**
     * Sets an arbitrary object which is used as lock while rendering.
     */
    public void setSelection(Object field)
    {
        this.selection = field;
    }

    /**
     * Locking is used whenever a selection object is set.
     */
    protected boolean isSelecting()
    {
        return getSelection() != null;
    }

    /**
     * Without a selection, each element is its own lock.
     */
    protected Object nodeLock(Edge l)
    {
        Object o = getSelection();
        if (o == null) o = l;
        return o;
    }

    protected Object linkLock(Node2 n)
    {
        Object o = getSelection();
        if (o == null) o = n;
        return o;
    }
}
