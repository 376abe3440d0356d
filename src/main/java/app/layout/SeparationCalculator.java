package app.layout;

import app.geom.Range;
import app.graph.Settings;
import app.graph.Node;
import app.geom.Insets;
import app.geometry.Environment;
import app.geometry.Point2;

/**
 * Computes minimum gaps between a node v and the node w below it from their border lines; the
 * fixed flag is passed on to PortSpacing.needsSeparation.
 */
class SeparationCalculator implements SeparationConstraint {
    private boolean fixed;
    private LayoutSettings pc;

    public SeparationCalculator() {
    }

    public boolean isEnabled() {
        return fixed;
    }

    ///////////////////////////////////////////////////////////////////////////

    public void setEnabled(boolean fixed) {
        this.fixed = fixed;
    }

    ///////////////////////////////////////////////////////////////////////////

    public void release(Environment plc, LayeredGraph lh, Link dp) {
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Computes the required minimum separation between adjacent nodes in the
     * same layer of the hierarchy.
     */
    public double computeSeparation(Environment plc, Layer l,
                                    Link dp, Node v, Node w) {
        // Starting at 0 keeps every result of this method's own paths at 0 or above; only
        // computeMinGap can return less.
        double max = 0.0;
        // With one neighbour missing, only that node's spacing range and border line bound the
        // gap; with both null the result is 0.
        if (v == null || w == null) {
            if (w != null) {
                NodeInfo dpkey2 = dp.getNodeData(w);

                plc.getBox(w);
                // Border lines are relative to the box origin; a negative minimum is how far w's
                // line reaches above its top.
                Range range2 = dpkey2.getBorderLine(3);
                if (dpkey2.getSpacingRange() != null) {
                    max = Math.max(max, dpkey2.getSpacingRange().getMaxValue());
                }
                if (range2 != null) {
                    max = Math.max(max, -range2.getMinValue());
                }
            }
            if (v != null) {
                NodeInfo dpkey1 = dp.getNodeData(v);

                Point2 rec1 = plc.getBox(v);
                Range range1 = dpkey1.getBorderLine(1);
                if (dpkey1.getSpacingRange() != null) {
                    max = Math.max(max, dpkey1.getSpacingRange().getMaxValue());
                }
                if (range1 != null) {
                    // Part of v's line below its bottom edge: the maximum minus the box height,
                    // since the line is relative to the box top.
                    max = Math.max(max, range1.getMaxValue() - rec1.getHeight());
                }
            }
            return max;
        }

        NodeInfo dpkey1 = dp.getNodeData(v);
        Point2 rec1 = plc.getBox(v);

        NodeInfo dpkey2 = dp.getNodeData(w);
        Point2 rec2 = plc.getBox(w);

        Range range1 = dpkey2.getBorderLine(3);
        Range range2 = dpkey1.getBorderLine(1);

        // When PortSpacing asks for it, the gap comes from widened copies of the lines instead of
        // the plain ranges below.
        if (PortSpacing.needsSeparation(plc, dp, v, w, fixed, pc)) {
            return computeMinGap(v, w, plc, dp);
        }

        if (range1 != null) {
            double x1 = rec2.getX();
            double y1 = rec2.getY();
            max = Math.max(max, -range1.getMinValue());
            if (range2 != null) {
                // move both border lines to the positions of their nodes
                range1.translateX(x1);
                range1.translateY(y1);
                double y2 = rec1.getY();
                double x2 = rec1.getX();
                max = Math.max(max, range2.getMaxValue() - rec1.getHeight());
                range2.translateX(x2);
                range2.translateY(y2);
                // Double.MAX_VALUE marks no measurable distance and adds no constraint.
                double overlap = range2.getMinDistance(range1);
                if (overlap != Double.MAX_VALUE) {
                    // Example: v's bottom at 40, w's top at 50 and a line distance of 4 give 50 -
                    // 40 - 4 = 6.
                    max = Math.max(max, rec2.getY()
                            - (rec1.getY() + rec1.getHeight())
                            - overlap);
                }
                // move them back
                range2.translateY(-y2);
                range2.translateX(-x2);
                range1.translateY(-y1);
                range1.translateX(-x1);
            }
            if (!Config.REUSE) {
                return max;
            }
        }

        if (range2 != null) {
            max = Math.max(max, range2.getMaxValue() - rec1.getHeight());
        }
        return max;
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Sets up the initial state.
     */
    public void initState(Environment plc, LayeredGraph lh, Link dp) {
        // computeSeparation passes pc on, so this must run first; until then null is passed.
        pc = LayoutSettings.of(plc);
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Computes the required separation between two nodes from copies of their
     * border lines, extended by the node insets and edge offsets.
     */
    private double computeMinGap(
            Node v, Node w, Environment plc, Link dp) {
        // Widening is done on copy(false, false) results or on new ranges built from the boxes.
        final boolean reuse = Config.REUSE;
        Point2 rec1 = plc.getBox(v);
        Point2 rec2 = plc.getBox(w);
        NodeInfo dpkey2 = dp.getNodeData(w);
        Range r2 = dpkey2.getBorderLine(3);
        Range border2;
        // Without a border line, w's top edge becomes a flat line spanning its box width.
        if (r2 == null) {
            border2 = new Range(rec2.getX(),
                    rec2.getX() + rec2.getWidth(),
                    rec2.getY());
            if (reuse) {
                border2 = r2.copy(false, false);
                border2.translateX(rec2.getX());
                border2.translateY(rec2.getY());
            }
        } else {
            border2 = r2.copy(false, false);
            border2.translateX(rec2.getX());
            border2.translateY(rec2.getY());
        }
        NodeInfo dpkey1 = dp.getNodeData(v);
        Range r1 = dpkey1.getBorderLine(1);
        Range border1;
        if (r1 == null) {
            // Without a border line, v's bottom edge becomes a flat line spanning its box width.
            border1 = new Range(rec1.getX(),
                    rec1.getX() + rec1.getWidth(),
                    rec1.getY() + rec1.getHeight());
            if (reuse) {
                border1 = r1.copy(false, false);
                border1.translateX(rec1.getX());
                border1.translateY(rec1.getY());
            }
        } else {
            border1 = r1.copy(false, false);
            border1.translateX(rec1.getX());
            border1.translateY(rec1.getY());
        }

        // extend the border lines by the insets of the nodes
        Insets bb2 = SeparationCalculator.getBounds(dpkey2);
        // Top of w raised by its top inset: y 50 and inset 3 give 47.
        double ry2 = rec2.getY() - bb2.top;
        border2.setMinValue(rec2.getX() - bb2.left,
                rec2.getX() + rec2.getWidth() + bb2.right,
                ry2);

        Insets bb1 = SeparationCalculator.getBounds(dpkey1);
        // Bottom of v lowered by its bottom inset: y 10, height 30 and inset 2 give 42.
        double ry1 = rec1.getY() + rec1.getHeight() + bb1.bottom;
        border1.setMaxValue(rec1.getX() - bb1.left,
                rec1.getX() + rec1.getWidth() + bb1.right,
                ry1);

        // the min x and max x coordinate over both border lines
        double minX, maxX;
        // The common x range of both lines; each side where one node is narrower gets filled in
        // below.
        minX = Math.min(border1.getMinX(), border2.getMinX());
        maxX = Math.max(border1.getMaxX(), border2.getMaxX());

        // ... check left and right of w ...
        double downY2 = rec2.getY() + rec2.getHeight() / 2.0;
        // The part left of w is set at w's vertical centre plus the edge offset for that side.
        if (rec2.getX() > minX) {
            double edgeOffset = PortSpacing.computeEdgeOffset(w, plc,
                    true, dp, true);
            border2.setMinValue(minX,
                    rec2.getX(),
                    downY2 + edgeOffset);
        }
        if (maxX > rec2.getX() + rec2.getWidth()) {
            double edgeOffset = PortSpacing.computeEdgeOffset(w, plc,
                    false, dp, true);
            border2.setMinValue(rec2.getX() + rec2.getWidth(),
                    maxX,
                    downY2 + edgeOffset);
        }

        // ... check left and right of v ...
        double downY = rec1.getY() + rec1.getHeight() / 2.0;
        // The part right of v is set at v's vertical centre plus the edge offset for that side.
        if (maxX > rec1.getX() + rec1.getWidth()) {
            double edgeOffset = PortSpacing.computeEdgeOffset(v, plc,
                    false, dp, false);
            border1.setMaxValue(rec1.getX() + rec1.getWidth(),
                    maxX,
                    downY + edgeOffset);
        }
        if (minX < rec1.getX()) {
            double edgeOffset = PortSpacing.computeEdgeOffset(v, plc,
                    true, dp, false);
            border1.setMaxValue(minX,
                    rec1.getX(),
                    downY + edgeOffset);
        }

        double overlap = border1.getMinDistance(border2);
        if (overlap != Double.MAX_VALUE) {
            // distance between the bottom of v and the top of w minus the
            // distance found between the border lines
            return rec2.getY() - (rec1.getY() + rec1.getHeight()) - overlap;
        } else {
            // Lines without measurable distance give -Double.MAX_VALUE, which computeSeparation
            // returns as is.
            return -Double.MAX_VALUE;
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Gets the insets of a node.
     */
    private static Insets getBounds(NodeInfo dpkey) {
        return dpkey.getInsets();
    }
}
