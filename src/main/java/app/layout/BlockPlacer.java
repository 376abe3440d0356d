package app.layout;

import app.geom.Point2;
import app.graph.Edge;
import app.graph.Node2;
import app.graph.NodeMap2;
import app.geometry.Direction;
import app.geometry.Environment;
import app.geometry.Label;
import app.geometry.LabelModel;
import app.geometry.OrientationUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * For placing the labels of a node as a block in unused space. The main
 * method of this class, <code>place</code>, tries to find a gap of the
 * needed size between the given coordinates. As soon as the space is found,
 * <code>setOffset</code> can be called to apply the result.
 */
class BlockPlacer {
    /**
     * The node we try to find space for.
     */
    private final Node2 node;

    /**
     * The list of labels we try to place.
     */
    private final ArrayList labels;

    /**
     * Positions of the labels relative to the block.
     */
    private final HashMap positions;

    /**
     * The graph of the node.
     */
    private final Environment graph;

    /**
     * The vertical offset of the label positions.
     */
    private double shift;

    /**
     * The horizontal offset of the label positions, set by <code>place</code>.
     */
    private double offset;


    /**
     * The padding to maintain from other elements.
     */
    private double margin;

    /**
     * The space between labels.
     */
    private double gap;

    /**
     * The start coordinate of the search.
     */
    private final double startPos;

    /**
     * The end coordinate of the search.
     */
    private final double endPos;

    /**
     * Whether this object is valid.
     * @see BlockPlacer#hide()
     */
    private boolean visible;

    /**
     * The block's dimension.
     */
    private final Extent extent;


    /**
     * Construct a <code>BlockPlacer</code> for a source node. The result may
     * be invalid, then <code>isVisible</code> returns <code>false</code>.
     *
     * @param sourceNode
     * @param link
     * @param sourcePos
     * @param targetPos
     * @param sourceIsTop
     * @param portPlacer
     * @param edge
     */
    BlockPlacer(Node2 sourceNode, Link link, Point2 sourcePos,
                Point2 targetPos, boolean sourceIsTop,
                PortRouter portPlacer,
                Edge edge) {
        this.graph = (Environment) sourceNode.getGraph();
        // Margin and gap default to 10 when there is no port router.
        this.margin = (portPlacer == null) ? 10 : portPlacer.getMargin();
        this.gap = (portPlacer == null) ? 10 : portPlacer.getGap();
        this.node = sourceNode;
        this.positions = new HashMap();
        NodeMap2 labelMap = (portPlacer == null) ? null : portPlacer.getLabelMap();
        // A node without labels gets an empty list, which leaves the block invisible.
        Object nodeLabels = (labelMap == null) ? null : labelMap.get(sourceNode);
        this.labels = (nodeLabels == null) ? new ArrayList() : (ArrayList) nodeLabels;

        boolean linked = isLinked(sourceNode, link);
        // Equal x coordinates count as the target not being to the right.
        boolean targetIsRight = (sourcePos.x < targetPos.x);
        this.extent = layoutNodes(linked, targetIsRight, edge, link);
        // Side bit the labels must allow: 2 when linked equals sourceIsTop, otherwise 1.
        int mask = (linked == sourceIsTop) ? 2 : 1;
        
        // Space the block needs along x. Example: width 40 and margin 10 give 60, so the two x
        // coordinates must be more than 60 apart.
        double contour = extent.getWidth() + 2 * margin;
        
        // check resulting visibility
        visible =
            (Math.abs(sourcePos.x - targetPos.x) > contour) &&
            hasOrientation((byte) mask) &&
            !hasFixedLabel() &&
            extent.getTotal() > 0 && extent.getWidth() > 0;

        // The search runs from source to target when the source is on top, otherwise from target
        // to source. startPos may therefore be greater than endPos, and place then searches
        // downward.
        startPos = (sourceIsTop) ? sourcePos.x : targetPos.x; 
        endPos = (sourceIsTop) ? targetPos.x : sourcePos.x;
    }

    /**
     * Move this object to invalid state.
     */
    void hide() {
        visible = false;
    }

    /**
     * Return whether a valid result can be obtained.
     * @return whether a valid result can be obtained.
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Return the node we place the labels for.
     * @return the node we place the labels for.
     */
    public Node2 getNode() {
        return node;
    }

    /**
     * Place the block. Try to find a gap between the start and end position
     * in the given coordinates that is large enough for the block.
     *
     * @return if there is enough space.
     * @param coords sorted coordinates of occupied positions
     */
    public boolean place(double[] coords) {
        boolean stop = Config.STOP;
        // Free length a gap must have: the block width plus the margin on both sides.
        double needed = extent.getWidth() + 2 * margin;
        // Start at the first coordinate that is not below the start position (upward search) or
        // at the last one not above it (downward search).
        int searchIndex = Arrays.binarySearch(coords, startPos);

        // binarySearch returns -(insertion point)-1 when the key is absent; this turns that into
        // the index of the first coordinate not below startPos, or of the one before it when
        // searching downward. Example: coords {5, 20, 50} and startPos 10 give -2, so index 1 up
        // and 0 down.
        int index = (searchIndex<0)?-searchIndex-(startPos > endPos ? 2 : 1):searchIndex;
        double top = startPos;

        if (startPos < endPos) {
            while (index < coords.length && coords[index] < endPos) {
                // The first gap that is large enough wins. Example: top 10, next coordinate 80,
                // needed 60 gives offset 20.
                if (coords[index] - top >= needed) {
                    offset = top + margin;
                    return true;
                }
                top = coords[index];
                index++;
                if (stop) break;
            }
            // Checks the trailing gap between the last occupied coordinate and endPos.
            if (endPos - top >= needed) {
                offset = top + margin;
                return true;
            }
            return false;
        }
        else if (startPos > endPos) {
            while (index >= 0 && coords[index] > endPos) {
                if (top - coords[index] >= needed) {
                    // Searching downward, the block's right edge is kept one margin below top.
                    offset = top - extent.getWidth() - margin;
                    return true;
                }
                top = coords[index];
                index--;
                if (stop) break;
            }
            if (top - endPos >= needed) {
                offset = top - extent.getWidth() - margin;
                return true;
            }
            return false;
        }
        // startPos equal to endPos leaves no room.
        return false;
    }

    /**
     * Return if the edge related to the given node is marked as linked.
     * @param node
     * @param link
     * @return if the edge related to the given node is marked as linked.
     */
    private static boolean isLinked(Node2 node, Link link) {
        Edge edge = link.getNodeInfo(node).getRelatedEdge();
        // False when the node has no related edge.
        return edge != null && link.getEdgeInfo(edge).isLinked();
    }

    /**
     * Return whether the combined orientation of the labels shares a bit
     * with the given orientation.
     * @param orientation
     * @return whether the orientations share a bit.
     */
    private boolean hasOrientation(byte orientation) {
        return (computeOrientation() & orientation) != 0;
    }

    /**
     * Return the width of the block.
     * @return the width.
     */
    public double getWidth() {
        return extent.getWidth();
    }

    /**
     * Return the left side.
     * @return the left side.
     */
    public double getLeft() {
        return extent.getCenter();
    }

    /**
     * Return the right side.
     * @return the right side.
     */
    public double getRight() {
        return extent.getExtra();
    }

    /**
     * Return the left border of the block along the line, found by <code>place</code>.
     * @return the left border of the block.
     */
    public double getOffset() {
        return offset;
    }

    /**
     * Set the offset, activate result. After calling this, the labels
     * are in their new position.
     * @param offset
     */
    public void setOffset(double offset) {
        // Moves the label line to the given offset. Example: line at 12 and offset 100 give a
        // shift of 88. The horizontal position comes from the offset found by place, so place must
        // have succeeded first.
        shift = offset - extent.getCenter();
        this.applyPositions();
    }

    /**
     * Apply computed positions to the labels.
     */
    private void applyPositions() {
        boolean stop = Config.STOP;
        OrientationUtil orientation = PortRouter.orientationOf(graph);
        for (Iterator iter = labels.iterator(); iter.hasNext(); ) {
            Label label = (Label) iter.next();
            Point2 point = (Point2) positions.get(label);
            label.setOffset(offset + point.getX(), shift + point.getY());

            // Without orientation data, the offsets are set but not committed.
            if (orientation == null) {
                continue;
            }
            orientation.commitLabel(graph, label);
            if(stop) break;
        }
    }

    //--------------------------------------------------------------------------

    /**
     * Position the labels in the map and return the Extent of this layout.
     * @param linked
     * @param targetIsRight
     * @param edge
     * @param link
     * @return the Extent of this layout.
     */
    private Extent layoutNodes(boolean linked, boolean targetIsRight,
            Edge edge, Link link) {
        double northEast = 0, south = 0, center = 0;
        // The block grows to the left when linked equals targetIsRight.
        boolean isLeft = (linked == targetIsRight);
        Direction direction = isLeft ? Direction.LEFT : Direction.RIGHT;

        OrientationUtil orientation = PortRouter.orientationOf(graph);

        double northLine = 0;
        for (Iterator iter = labels.iterator(); iter.hasNext(); ) {
            Label label = (Label) iter.next();


            if (orientation != null) {
                orientation.prepareLabel(graph, label, direction);
                PortRouter.prepare(label.getModel(), edge, link);
            }

            LabelModel model = label.getModel();

            // Centered labels reach half their height to both sides of the line.
            if (model.isCentered()) {
                double halfHeight = label.getHeight() / 2.;
                northLine = Math.max(northLine, halfHeight);
                center = Math.max(center, halfHeight);
                continue;
            }

            // The side relative to the edge flips when the direction is LEFT; these labels go
            // above the line.
            if (model.isLeftOfEdge() ^ (Direction.LEFT.equals(direction))) {
                northLine = Math.max(northLine, label.getHeight() + getPadding(label));
                continue;
            }

            // Labels on the other side.
            center = Math.max(center, label.getHeight() + getPadding(label));
        }

        ArrayList centered = new ArrayList(labels.size());
        for (Iterator iter = labels.iterator(); iter.hasNext(); ) {
            Label label = (Label) iter.next();
            LabelModel model = label.getModel();
            // Centered labels are placed after the others.
            if (model.isCentered()) {
                centered.add(label);
                continue;
            }
            // Labels above the line.
            if (model.isLeftOfEdge() ^ (Direction.LEFT.equals(direction))) {
                if (northEast > 0) {
                    // The gap is added only between labels, never before the first one of a row.
                    northEast += gap;
                }

                // Places the label so that its bottom plus its padding touches the line.
                positions.put(label, new Point2(northEast, northLine - label.getHeight() - getPadding(label)));
                northEast += label.getWidth();
                continue;
            }

            // Labels below the line.
            if (south > 0) {
                south += gap;
            }

            positions.put(label, new Point2(south, northLine + getPadding(label)));
            south += label.getWidth();
        }

        // Place centered labels.
        northEast = Math.max(northEast, south);
        south = northEast;
        for (int i = 0; i < centered.size(); i++) {
            if (south > 0) {
                south += gap;
            }
            Label label = (Label) centered.get(i);
            // Vertically centered on the line.
            positions.put(label, new Point2(south, northLine - label.getHeight() / 2));
            south += label.getWidth();
        }

        return new Extent(south, center, northLine);
    }

    /**
     * Return the padding.
     * @param label
     * @return the padding.
     */
    private static double getPadding(Label label) {
        LabelModel model = label.getModel();
        // Padding applies only to labels beside the edge; negative distances count as 0.
        return (model.isLeftOfEdge() || model.isRightOfEdge()) ? Math.max(0, model.getDistance()) : 0;
    }

    /**
     * Find out if at least one label is fixed.
     * @return if at least one label is fixed.
     */
    private boolean hasFixedLabel() {
        boolean stop = Config.STOP;
        for (Iterator iter = labels.iterator(); iter.hasNext(); ) {
            Label label = (Label) iter.next();
            LabelModel model = label.getModel();
            if (model.isFixed()) {
                return true;
            }
            if(stop) break;
        }
        return false;
    }

    /**
     * Check the allowed sides of all labels. Return the combined mask.
     * @return the combined mask.
     */
    private byte computeOrientation() {
        boolean stop = Config.STOP;
        boolean left = true;
        boolean right = true;
        // Stops at the first label that lacks a side. The result is that label's sides, or 3 if
        // all labels allow both sides or the list is empty.
        for (Iterator iter = labels.iterator(); left&&right&&iter.hasNext(); ) {
            Label label = (Label) iter.next();
            LabelModel model = label.getModel();
            byte orientation = model.getAllowedSides();

            left = (orientation & 1) != 0;
            right = (orientation & 2) != 0;
            if(stop) break;
        }

        if (left && right) {
            return 3;
        }
        else if (left) {
            return 1;
        }
        else if (right) {
            return 2;
        }
        else {
            // 4 shares no bit with 1 or 2, so hasOrientation then fails.
            return 4;
        }
    }

    //--------------------------------------------------------------------------

    /**
     * Nested class to represent the dimension of the placed labels.
     */
    private static class Extent {
        private final double width; // Width of this extent.
        private final double total; // Total size of this extent.
        private final double center; // Center of this extent.
        private final double extra; // Extra size below the center.

        private Extent(double width, double extra, double lineY) {
            this.width = width;
            this.extra = extra;
            this.center = lineY;
            // Total is the reach above the line plus the reach below it.
            this.total = lineY + extra;
        }

        /**
         * Return the center.
         * @return the center.
         */
        public double getCenter() {
            return this.center;
        }

        /**
         * Return the extra.
         * @return the extra.
         */
        public double getExtra() {
            return this.extra;
        }

        /**
         * Return the total.
         * @return the total.
         */
        public double getTotal() {
            return this.total;
        }

        /**
         * Return the width.
         * @return the width.
         */
        public double getWidth() {
            return this.width;
        }
    }
}
