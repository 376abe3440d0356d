/*
 * Computes the minimum gap needed between two neighbouring nodes v and w, measured from the bottom
 * of v's box to the top of w's box. The bound comes from each node's spacing range and border
 * lines or, when PortSpacing.needsSeparation asks for it, from computeMinGap, which adds insets
 * and edge offsets. initState has to be called before computeSeparation so that layout settings
 * reach needsSeparation, and setEnabled sets the flag passed with them. With one node the result
 * depends on that node alone; with both, the border lines are shifted to the boxes and measured
 * against each other.
 */
package app.layout;

import app.geom.Range;
import app.graph.Settings;
import app.graph.Node;
import app.geom.Insets;
import app.geometry.Environment;
import app.geometry.Point2;

class SeparationCalculator implements SeparationConstraint {
    /**
     * Only read as the flag passed to PortSpacing.needsSeparation.
     */
    private boolean fixed;
    private LayoutSettings settings;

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

    public void release(Environment env, LayeredGraph layers, Link link) {
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Computes the required minimum separation between adjacent nodes in the
     * same layer of the hierarchy.
     */
    public double computeSeparation(Environment env, Layer layer,
                                    Link link, Node v, Node w) {
        // max starts at 0.0 and only grows through Math.max, so every return except the
        // computeMinGap one is zero or more.
        double max = 0.0;
        // If either node is null, each node present adds its own bounds and nothing is measured
        // between them; with both null the result is 0.0.
        if (v == null || w == null) {
            if (w != null) {
                NodeInfo wInfo = link.getNodeData(w);

                env.getBox(w);
                Range range2 = wInfo.getBorderLine(3);
                if (wInfo.getSpacingRange() != null) {
                    max = Math.max(max, wInfo.getSpacingRange().getMaxValue());
                }
                if (range2 != null) {
                    max = Math.max(max, -range2.getMinValue());
                }
            }
            if (v != null) {
                NodeInfo vInfo = link.getNodeData(v);

                Point2 vBox = env.getBox(v);
                Range range1 = vInfo.getBorderLine(1);
                if (vInfo.getSpacingRange() != null) {
                    max = Math.max(max, vInfo.getSpacingRange().getMaxValue());
                }
                if (range1 != null) {
                    max = Math.max(max, range1.getMaxValue() - vBox.getHeight());
                }
            }
            return max;
        }

        // With both nodes present the spacing ranges are not used; only border lines and port
        // spacing decide.
        NodeInfo vInfo = link.getNodeData(v);
        Point2 vBox = env.getBox(v);

        NodeInfo wInfo = link.getNodeData(w);
        Point2 wBox = env.getBox(w);

        Range range1 = wInfo.getBorderLine(3);
        Range range2 = vInfo.getBorderLine(1);

        // When port spacing applies, computeMinGap alone gives the result, even if it is negative.
        if (PortSpacing.needsSeparation(env, link, v, w, fixed, settings)) {
            return computeMinGap(v, w, env, link);
        }

        if (range1 != null) {
            double x1 = wBox.getX();
            double y1 = wBox.getY();
            max = Math.max(max, -range1.getMinValue());
            if (range2 != null) {
                // move both border lines to the positions of their nodes
                range1.translateX(x1);
                range1.translateY(y1);
                double y2 = vBox.getY();
                double x2 = vBox.getX();
                max = Math.max(max, range2.getMaxValue() - vBox.getHeight());
                range2.translateX(x2);
                range2.translateY(y2);
                // The border lines are modified in place here, so they have to be shifted back
                // afterwards; a distance of Double.MAX_VALUE leaves max unchanged.
                double overlap = range2.getMinDistance(range1);
                if (overlap != Double.MAX_VALUE) {
                    // Example: w at y 100, v at y 40 with height 20 and a distance of 25 give 100
                    // - 60 - 25 = 15, which counts only if it is larger than the earlier bounds.
                    max = Math.max(max, wBox.getY()
                            - (vBox.getY() + vBox.getHeight())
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

        // v's border line reaching below its box, its maximum minus its height, raises the bound
        // here.
        if (range2 != null) {
            max = Math.max(max, range2.getMaxValue() - vBox.getHeight());
        }
        return max;
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Sets up the initial state.
     */
    public void initState(Environment env, LayeredGraph layers, Link link) {
        // computeSeparation passes settings on, so this must run first; until then null is passed.
        settings = LayoutSettings.of(env);
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Computes the required separation between two nodes from copies of their
     * border lines, extended by the node insets and edge offsets.
     */
    private double computeMinGap(
            Node v, Node w, Environment env, Link link) {
        final boolean reuse = Config.REUSE;
        Point2 vBox = env.getBox(v);
        Point2 wBox = env.getBox(w);
        NodeInfo wInfo = link.getNodeData(w);
        // w's border line is copied and then moved to w's position, so the stored line stays
        // relative; without one, a flat line across w's width at its top y is used.
        Range r2 = wInfo.getBorderLine(3);
        Range border2;
        if (r2 == null) {
            border2 = new Range(wBox.getX(),
                    wBox.getX() + wBox.getWidth(),
                    wBox.getY());
            if (reuse) {
                border2 = r2.copy(false, false);
                border2.translateX(wBox.getX());
                border2.translateY(wBox.getY());
            }
        } else {
            border2 = r2.copy(false, false);
            border2.translateX(wBox.getX());
            border2.translateY(wBox.getY());
        }
        NodeInfo vInfo = link.getNodeData(v);
        Range r1 = vInfo.getBorderLine(1);
        Range border1;
        if (r1 == null) {
            border1 = new Range(vBox.getX(),
                    vBox.getX() + vBox.getWidth(),
                    vBox.getY() + vBox.getHeight());
            if (reuse) {
                border1 = r1.copy(false, false);
                border1.translateX(vBox.getX());
                border1.translateY(vBox.getY());
            }
        } else {
            border1 = r1.copy(false, false);
            border1.translateX(vBox.getX());
            border1.translateY(vBox.getY());
        }

        // extend the border lines by the insets of the nodes
        Insets wInsets = SeparationCalculator.insetsOf(wInfo);
        // The lines are widened by the left and right insets and pushed out by the top or bottom
        // inset; for example, w at y 100 with a top inset of 5 uses y 95.
        double ry2 = wBox.getY() - wInsets.top;
        border2.setMinValue(wBox.getX() - wInsets.left,
                wBox.getX() + wBox.getWidth() + wInsets.right,
                ry2);

        Insets vInsets = SeparationCalculator.insetsOf(vInfo);
        double ry1 = vBox.getY() + vBox.getHeight() + vInsets.bottom;
        border1.setMaxValue(vBox.getX() - vInsets.left,
                vBox.getX() + vBox.getWidth() + vInsets.right,
                ry1);

        // the min x and max x coordinate over both border lines
        double minX, maxX;
        // The shared x range lets each line be extended beside its node to cover the full width of
        // both.
        minX = Math.min(border1.getMinX(), border2.getMinX());
        maxX = Math.max(border1.getMaxX(), border2.getMaxX());

        // ... check left and right of w ...
        double downY2 = wBox.getY() + wBox.getHeight() / 2.0;
        // Where the range reaches left of w, that part is placed at w's vertical centre plus the
        // edge offset for that side; w at y 100 with height 40 and an offset of 8 gives 128.
        if (wBox.getX() > minX) {
            double edgeOffset = PortSpacing.computeEdgeOffset(w, env,
                    true, link, true);
            border2.setMinValue(minX,
                    wBox.getX(),
                    downY2 + edgeOffset);
        }
        if (maxX > wBox.getX() + wBox.getWidth()) {
            double edgeOffset = PortSpacing.computeEdgeOffset(w, env,
                    false, link, true);
            border2.setMinValue(wBox.getX() + wBox.getWidth(),
                    maxX,
                    downY2 + edgeOffset);
        }

        // ... check left and right of v ...
        double downY = vBox.getY() + vBox.getHeight() / 2.0;
        // v is extended the same way to its right and left from its own centre; computeEdgeOffset
        // is given false as its last argument for v and true for w.
        if (maxX > vBox.getX() + vBox.getWidth()) {
            double edgeOffset = PortSpacing.computeEdgeOffset(v, env,
                    false, link, false);
            border1.setMaxValue(vBox.getX() + vBox.getWidth(),
                    maxX,
                    downY + edgeOffset);
        }
        if (minX < vBox.getX()) {
            double edgeOffset = PortSpacing.computeEdgeOffset(v, env,
                    true, link, false);
            border1.setMaxValue(minX,
                    vBox.getX(),
                    downY + edgeOffset);
        }

        // Example: v's bottom at 60, w's top at 100 and a line distance of 30 give a required gap
        // of 100 - 60 - 30 = 10.
        double overlap = border1.getMinDistance(border2);
        if (overlap != Double.MAX_VALUE) {
            // distance between the bottom of v and the top of w minus the
            // distance found between the border lines
            return wBox.getY() - (vBox.getY() + vBox.getHeight()) - overlap;
        } else {
            // The most negative double sets no lower bound on the gap.
            return -Double.MAX_VALUE;
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Gets the insets of a node.
     */
    private static Insets insetsOf(NodeInfo info) {
        return info.getInsets();
    }
}
