/*
 * Draws a connector onto a Graphics2D in layered passes, and can also stroke just its outline.
 * paint works on a copy of the caller's context and disposes it at the end, so the strokes and
 * paints it sets stay off the caller's context. The steps run in a fixed order: adjust the path,
 * draw the body (an optional halo, then the line and arrows), an optional overlay, then
 * decoration, labels and caps. The protected hooks supply every paint, stroke and drawing step, so
 * a subclass can change one pass without touching the others. drawOutline draws on the caller's
 * context directly and puts its paint and stroke back itself.
 */
package app.draw;

import app.graph.ChainNode;
import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

public class ConnectorRenderer implements ConnectorRendering.Renderer {
    /**
     * Returns a reversed copy from RouteSolver when the connector asks for reversed rendering, and
     * otherwise the same path object. The bends, sink and highlight arguments are not used here;
     * overrides can use them.
     */
    protected GeneralPath adjustPath(Connector connector, Context bends, GeneralPath path, PathSink sink, boolean highlight) {
        if (connector.isReversedPathRendering())
            return RouteSolver.reversePath(path);
        else
            return path;
    }

    protected Paint getStrokePaint(Connector connector, boolean highlight) {
        return connector.getLinePaint();
    }

    protected Paint getDefaultPaint(Connector connector, boolean highlight) {
        return Connector.getSelectionPaint();
    }

    protected Stroke getStroke(Connector connector, boolean highlight) {
        return connector.getLineStroke();
    }

    protected Stroke getDefaultStroke(Connector connector, boolean highlight) {
        return Connector.getSelectionStroke();
    }

    protected Stroke getHighlightStroke(Connector connector, boolean highlight) {
        return LineStyle.OUTLINE_STROKE;
    }

    /**
     * Prepares the selection halo that paintBody draws under the normal line. It returns false,
     * leaving g untouched, when bold is off or there is no selection paint. The line stroke is
     * always fetched with highlight true, whatever bold is.
     */
    protected boolean drawHighlight(Connector connector, Graphics2D g, boolean bold) {
        Paint highlightPaint = getDefaultPaint(connector, bold);
        if (highlightPaint != null && bold) {
            // The highlight is the width of the normal stroke
            // plus 2 points on each side.
            Stroke stroke = getStroke(connector, true);
            Stroke dfltStroke = getDefaultStroke(connector, bold);
            if (stroke instanceof BasicStroke && dfltStroke instanceof BasicStroke) {
                float lineWidth = ((BasicStroke) stroke).getLineWidth();
                float defaultWidth = ((BasicStroke) dfltStroke).getLineWidth();
                // The width difference is truncated to int, so a difference between -1 and 0
                // becomes 0 and still takes the widened branch. For example, a line width of 3
                // against a selection width of 1 gives delta 2 and a halo width of 3 + 4 = 7.
                int delta = (int) (lineWidth - defaultWidth);
                if (delta >= 0)
                    g.setStroke(
                            new BasicStroke(
                                    ((BasicStroke) stroke).getLineWidth()+2*2,
                                    BasicStroke.CAP_SQUARE,
                                    BasicStroke.JOIN_BEVEL));
                else
                    g.setStroke(dfltStroke);
            } else {
                g.setStroke(dfltStroke);
            }
            g.setPaint(highlightPaint);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the connector's own stroke and paint. A null paint returns false without touching g,
     * and paintBody then skips both the line and the arrows.
     */
    protected boolean applyPaint(Connector connector, Graphics2D g, boolean bold) {
        Paint paint = getStrokePaint(connector, bold);
        if (paint != null) {
            g.setStroke(getStroke(connector, bold));
            g.setPaint(paint);
            return true;
        } else
            return false;
    }

    /**
     * Hook for a second stroke over the body. It returns false here, so paintOverlay does nothing
     * unless a subclass overrides this.
     */
    protected boolean needsExtraPass(Connector connector, Graphics2D g, boolean bold) {
        return false;
    }

    /**
     * The sink is built from the caller's context, not from the copy, and it reaches only
     * adjustPath. Decoration is skipped only when antialiasing is explicitly off. The finally
     * block disposes the copy even when a pass throws.
     */
    public void paint(Connector connector, Context bends, GeneralPath path, Graphics2D gdef, boolean bold) {
        PathSink sink = RoutingContext.createSink(connector, gdef);

        Graphics2D g = (Graphics2D) gdef.create();
        try {
            path = adjustPath(connector, bends, path, sink, bold);
            paintBody(connector, bends, path, g, bold);
            paintOverlay(connector, bends, path, g, bold);
            if ( checkAntialias(g, false) )
                drawDecoration(connector, g, bold);

            paintLabels(connector, bends, path, g, bold);
            paintCaps(connector, bends, path, g, bold);
        } finally {
            g.dispose();
        }
    }

    /**
     * The halo is drawn first so that the normal line lands on top of it. The arrows reuse the
     * stroke and paint that applyPaint has just set.
     */
    protected void paintBody(Connector connector, Context bends, GeneralPath path, Graphics2D gdef, boolean bold) {
        if (drawHighlight(connector, gdef, bold))
            drawPath(connector, gdef, path, true);
        if (applyPaint(connector, gdef, bold)) {
            drawPath(connector, gdef, path, false);
            paintArrows(connector, bends, path, gdef);
        }
    }

    /**
     * The bold flag is passed on as drawPath's highlight argument.
     */
    protected void paintOverlay(Connector connector, Context bends, GeneralPath path, Graphics2D gdef, boolean bold) {
        if (needsExtraPass(connector, gdef, bold)) {
            drawPath(connector, gdef, path, bold);
        }
    }

    protected void drawPath(Connector connector, Graphics2D g, GeneralPath path, boolean highlight) {
        g.draw(path);
    }

    protected void drawDecoration(Connector connector, Graphics2D gdef, boolean selectionOnly) {
        connector.drawDecoration(gdef);
    }

    protected void paintLabels(Connector connector, Context bends, GeneralPath path, Graphics2D g, boolean bold) {
        connector.drawLabels(g);
    }

    protected void paintEnds(Connector connector, Context bends, GeneralPath path, Graphics2D g) {
        connector.drawEnds(g);
    }

    /**
     * End markers are drawn only in bold mode, and caps are always drawn. Both come after the
     * labels, so they paint over them.
     */
    protected void paintCaps(Connector connector, Context bends, GeneralPath path, Graphics2D g, boolean bold) {
        if (bold)
            paintEnds(connector, bends, path, g);
        connector.drawCaps(g);
    }

    protected void paintArrows(Connector connector, Context bends, GeneralPath path, Graphics2D g) {
        connector.drawArrows(g);
    }

    /**
     * In bold mode this uses the selection paint, and otherwise the line paint. When the chosen
     * paint is null it returns before changing anything, so nothing is left to restore. The stroke
     * always comes from getHighlightStroke.
     */
    public void drawOutline(Connector connector, Context bends, GeneralPath path, Graphics2D gdef, boolean bold) {
        Paint oldPaint = gdef.getPaint();
        Stroke oldStroke = gdef.getStroke();
        if (bold) {
            Paint selPaint = getDefaultPaint(connector, bold);
            if (selPaint == null)
                return;
            gdef.setPaint(selPaint);
        } else {
            Paint paint = getStrokePaint(connector, bold);
            if (paint == null)
                return;
            gdef.setPaint(paint);
        }
        gdef.setStroke(getHighlightStroke(connector, bold));

        // Plain rendering draws int-truncated lines from the source anchor through the Link values
        // in bends to the target anchor, instead of drawing the path.
        if (RenderHints.isPlainRendering(gdef)) {
            double x, y;

            Anchor2 box1 = connector.getSourceBox();
            x = connector.getSourceOffsets().computeX(box1);
            y = connector.getSourceOffsets().computeY(box1);
            for (ChainNode n = bends.firstNode(); n != null; n = n.next()) {
                Link bend = (Link) n.value();
                double nx = bend.getX();
                double ny = bend.getY();
                gdef.drawLine((int)x, (int)y, (int)nx, (int)ny);
                x = nx;
                y = ny;
            }
            Anchor2 box2 = connector.getTargetBox();
            gdef.drawLine((int)x,(int)y,(int)connector.getTargetOffsets().computeX(box2),(int)connector.getTargetOffsets().computeY(box2));
        } else {
            // Each end that has an arrow is stretched to that end's point. Appending with connect
            // set to headShape turns the path's opening moveTo into a line from the source point.
            // The target point is then joined by a lineTo from wherever the path ends.
            boolean headShape = connector.getSourceArrow() != ArrowType.NONE;
            boolean tailShape = connector.getTargetArrow() != ArrowType.NONE;
            if (headShape || tailShape) {
                // Stroke the outer boundaries of both arrow shapes
                GeneralPath p2 = new GeneralPath(path.getWindingRule());
                if (headShape) {
                    Point2D src = connector.getSourcePoint();
                    p2.moveTo((float)src.getX(), (float)src.getY());
                }
                p2.append(path, headShape);
                if (tailShape) {
                    Point2D dest = connector.getTargetPoint();
                    p2.lineTo((float)dest.getX(), (float)dest.getY());
                }
                gdef.draw(p2);
            } else {
                gdef.draw(path);
            }
        }
        // The saved stroke and paint are restored before the decoration is drawn, so the
        // decoration uses the caller's own settings.
        gdef.setStroke(oldStroke);
        gdef.setPaint(oldPaint);

        if ( checkAntialias(gdef, true) )
            drawDecoration(connector, gdef, bold);
    }

    /**
     * With highlight true, only an explicit ON hint passes. With highlight false, every value
     * except an explicit OFF passes, including an unset hint.
     */
    static boolean checkAntialias(Graphics2D g, boolean highlight) {
        Object antiAlias = g.getRenderingHint(RenderHints.ANTIALIAS_KEY);
        if (highlight)
            return RenderHints.ANTIALIAS_ON.equals(antiAlias);
        else
            return ! RenderHints.ANTIALIAS_OFF.equals(antiAlias);
    }
}
