package app.draw;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;

/**
 * Edge painter that merges the stroked path and the framable arrow shapes into one
 * outline, which is filled and then drawn as a frame.
 */
public class FramedEdgePainter extends ConnectorRenderer {

    public static final String FILL_COLOR_KEY = "FramedEdgePainter.fillColor";

    /**
     * Paint the body of the edge.
     *
     * @param e The connector to paint.
     * @param bends The bends of the connector.
     * @param path The path to render.
     * @param g The graphics to render to.
     * @param bold Flag passed on to the checks that decide which passes are painted.
     */
    protected void paintBody(final Connector e, final Context bends, final GeneralPath path, final Graphics2D g, final boolean bold) {
        // highlight pass
        if (drawHighlight(e, g, bold)) drawPath(e, g, path, true);
        // regular pass
        if (applyPaint(e, g, bold)) drawPath(e, g, path, false);
    }

    /**
     * Paint the outline of the edge.
     *
     * @param e The connector to paint.
     * @param g The graphics to render to.
     * @param path The path to render.
     * @param highlight Whether half a pixel is added to the arrow offsets.
     */
    protected void drawPath(final Connector e, final Graphics2D g, final GeneralPath path, final boolean highlight) {
        // remember paint and stroke to restore them afterwards
        final Paint paint = g.getPaint();
        final Stroke stroke = g.getStroke();
        
        boolean paintStart = false;
        boolean paintEnd = false;
        
        // outline of the stroked path
        Area clip = new Area(stroke.createStrokedShape(path));
        
        // arrow at the start of the edge
        final ArrowType t1 = e.getSourceArrow();

        if (t1 != ArrowType.NONE) {
            // framable arrows are merged into the outline, the others are painted on their own
            final Shape shape = t1.getShape();
            
            if (shape != null && isDrawableEnd(t1)) {
                final AffineTransform xa = startTransform(e, path, t1, highlight);
                clip.add(new Area(xa.createTransformedShape(shape)));
            }
            else
                paintStart = true;
        }
        
        // arrow at the end of the edge
        final ArrowType t2 = e.getTargetArrow();

        if (t2 != ArrowType.NONE) {
            // framable arrows are merged into the outline, the others are painted on their own
            final Shape shape = t2.getShape();
            
            if (shape != null && isDrawableEnd(t2)) {
                final AffineTransform xa = endTransform(e, path, t2, highlight);
                clip.add(new Area(xa.createTransformedShape(shape)));
            }
            else
                paintEnd = true;
        }
        
        GeneralPath mask = new GeneralPath();
        mask.append(clip.getPathIterator(null), false);
        
        // fill the interior
        fillInterior(e, g, path, mask, highlight);
        // reset paint
        g.setPaint(paint);
        // draw the stroke
        drawStroke(e, g, path, mask, highlight);
        // reset paint/stroke
        g.setStroke(stroke);
        g.setPaint(paint);
        // paint the arrows that were not merged into the outline
        if (paintStart) paintStart(e, g, path, t1, startTransform(e, path, t1, highlight));
        if (paintEnd) paintEnd(e, g, path, t2, endTransform(e, path, t2, highlight));
    }
    
    /**
     * Draw the connector stroke.
     *
     * @param e The connector to draw.
     * @param g The graphics to render to.
     * @param path The path to render.
     * @param mask The outline to draw.
     * @param highlight Flag passed on to {@link #strokeFor}.
     * @see #strokeFor
     */
    protected void drawStroke(final Connector e, final Graphics2D g, final GeneralPath path, final GeneralPath mask, final boolean highlight) {
        // stroke the outline
        g.setStroke(strokeFor(e, highlight));
        g.draw(mask);
    }
    
    /**
     * Fill the interior of the connector.  Unless the connector is a {@link
     * CustomConfiguration} that contains an entry for the {@link
     * #FILL_COLOR_KEY} with a {@link Color} value, no interior will be filled.
     *
     * @param e The connector to draw.
     * @param g The graphics to render to.
     * @param path The path that we are rendering.
     * @param mask The region to be filled.
     * @param highlight Flag passed on to {@link #fillPaint}.
     */
    protected void fillInterior(final Connector e, final Graphics2D g, final GeneralPath path, final GeneralPath mask, final boolean highlight) {
        final Paint paint = fillPaint(e, highlight);

        if (paint != null) {
            g.setPaint(paint);
            g.fill(mask);
        }
    }
    
    // these methods are broken out so that subclasses may define
    // different offsets to be used
    
    protected AffineTransform startTransform(final Connector e, final GeneralPath path, final ArrowType t1, final boolean highlight) {
        return e.getArrowTransform(path, t1, startOffset(e, t1, highlight), true);
    }
    
    protected double startOffset(final Connector e, final ArrowType t1, final boolean highlight) {
        final double adj = highlight ? 0.5D : 0D;
        return e.getArrowOffset() + adj;
    }
    
    protected AffineTransform endTransform(final Connector e, final GeneralPath path, final ArrowType t2, final boolean highlight) {
        return e.getArrowTransform(path, t2, endOffset(e, t2, highlight), false);
    }
    
    protected double endOffset(final Connector e, final ArrowType t2, final boolean highlight) {
        final double adj = highlight ? 0.5D : 0D;
        return e.getArrowOffset() + adj;
    }

    private boolean isDrawableEnd(final ArrowType t1) {
        return (ArrowType.PLAIN != t1 &&
                ArrowType.OPEN != t1 &&
                ArrowType.HOLLOW != t1 &&
                ArrowType.LINE != t1);
    }

    /**
     * Paint the start of the line.
     *
     * @param e The connector to draw.
     * @param g The graphics to render to.
     * @param path The current path.
     * @param at The arrow to paint.
     * @param xa The transformation that places the arrow.
     */
    protected void paintStart(final Connector e, final Graphics2D g, final GeneralPath path, final ArrowType at, final AffineTransform xa) {
        at.paint(g, xa);
    }

    /**
     * Paint the end of the line.
     *
     * @param e The connector to draw.
     * @param g The graphics to render to.
     * @param path The current path.
     * @param at The arrow to paint.
     * @param xa The transformation that places the arrow.
     */
    protected void paintEnd(final Connector e, final Graphics2D g, final GeneralPath path, final ArrowType at, final AffineTransform xa) {
        at.paint(g, xa);
    }

    /**
     * Return the paint to use to fill the interior.
     *
     * @param e The connector to draw.
     * @param highlight Flag of the current pass.
     * @return Paint The color stored under {@link #FILL_COLOR_KEY}, or <code>null</code>.
     */
    protected Paint fillPaint(final Connector e, final boolean highlight) {
        // look for a fill color in the connector's configuration
        if (e instanceof CustomConfiguration) {
            final Object value = ((CustomConfiguration)e).getProperty(FILL_COLOR_KEY);
            
            if (value instanceof Color)
                return (Color)value;
        }
        
        return null;
    }

    /**
     * Return the stroke to use to draw the edge, used by the
     * default implementation in {@link #drawStroke drawStroke}.
     *
     * @param e The connector to draw.
     * @param highlight Flag of the current pass.
     */
    protected Stroke strokeFor(final Connector e, final boolean highlight) {
        // we look at the edge's line type to decide
        final LineStyle style = e.getLineStyle();
        
        // type 127 keeps the style's caps, joins and dashes at width 1
        if (style.getLineType() == 127)
            return new BasicStroke(1f, style.getEndCap(), style.getLineJoin(), style.getMiterLimit(), style.getDashArray(), style.getDashPhase());
        else
            return LineStyle.getLineStyle(1, style.getLineType());
    }

    /**
     * Return the stroke to use to render the lines.
     *
     * @param e The connector to draw.
     * @param highlight Flag of the current pass.
     */
    protected Stroke getStroke(final Connector e, final boolean highlight) {
        final LineStyle style = e.getLineStyle();
        
        if (style.getLineType() == 0)
            return style;
        else
            return LineStyle.getLineStyle(Math.round(style.getLineWidth()), (byte) 0);
    }
}
