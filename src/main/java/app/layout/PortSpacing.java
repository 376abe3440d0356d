package app.layout;

import app.geometry.Environment;
import app.geom.Insets;
import app.geometry.NodeInfo;
import app.graph.ChainNode;
import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.Node2;
import app.graph.NodeMap2;
import app.geom.Point2;

/** Computes port coordinate extents at a node and spacing checks between nodes. */
class PortSpacing {

    private static final double defaultSpacing = 10;

    /** Returns the smallest (or, if {@code northOrWest} is false, the largest) relative x-coordinate,
     *  starting from 0, among the ports of {@code v} on its north side (or on its south side if
     *  {@code trueForSourcePorts} is false). */
    static double computeEdgeOffset(
            Node2 v, Environment layout,
            boolean trueForSourcePorts, Link info, boolean northOrWest
    ) {
        // Starting at 0 means the minimum never exceeds 0 and the maximum never drops below 0, so
        // a node with no matching ports yields 0.
        double coord = 0.0;

        // Edges listed in the node's data: the side of the port at v is given by its constraint
        // or, without a north/south constraint, by the sign of its y-coordinate.
        for (ChainNode c = info.getNodeData(v).getFirstEdgeCell(); c != null; c = c.next()) {
            Edge e = (Edge) c.getValue();
            boolean atSource = e.source() == v;
            Point2 p = atSource ? layout.sourcePointOf(e) : layout.targetPointOf(e);
            EdgeInfo ei = info.getEdgeData(e);
            NodeInfo portInfo = atSource ? ei.getSourcePortConstraint() : ei.getTargetPortConstraint();
            boolean northSouth = portInfo != null && (portInfo.isNorth() || portInfo.isSouth());

            // A north/south constraint decides the side. Otherwise (y < 0) is compared with the
            // flag: negative y counts for source ports, and y >= 0, including 0, counts for target
            // ports.
            if (northSouth && (portInfo.isNorth() && trueForSourcePorts || portInfo.isSouth() && !trueForSourcePorts)
                    || !northSouth && p.getY() < 0.0 == trueForSourcePorts) {
                coord = northOrWest ? Math.min(coord, p.getX()) : Math.max(coord, p.getX());
            }
        }

        // Then the ports at v of the in-edges or out-edges, respectively.
        EdgeIterator it = trueForSourcePorts ? v.inEdges() : v.outEdges();
        while (it.ok()) {
            // In-edges end at v, so their target point is the port at v, and out-edges use their
            // source point. Every such edge counts, whatever its side.
            Point2 p = trueForSourcePorts ? layout.targetPointOf(it.edge()) : layout.sourcePointOf(it.edge());
            double x = p.getX();
            coord = northOrWest ? Math.min(coord, x) : Math.max(coord, x);
            it.next();
        }
        return coord;
    }

    /** Returns whether both nodes are in the settings' node map (or, if {@code reversalApplicable},
     *  are nodes of type 0) and their x-ranges, widened by margins and spacing, do not overlap. */
    static boolean needsSeparation(
            Environment layout, Link info, Node2 source, Node2 target,
            boolean reversalApplicable, LayoutSettings settings
    ) {
        if (source == null || target == null) {
            return false;
        }
        NodeMap2 nodeMap = settings.getNodeMap();
        // A node qualifies through a non-null entry in the node map or, only when
        // reversalApplicable, by being of type 0. A null map leaves only the second route.
        boolean isInMapping1 = nodeMap != null && nodeMap.get(source) != null
                || reversalApplicable && isNormalNode(source, info);
        boolean isInMapping2 = nodeMap != null && nodeMap.get(target) != null
                || reversalApplicable && isNormalNode(target, info);
        return isInMapping1 && isInMapping2 && !overlaps(layout, info, source, target, settings);
    }

    /** Checks whether the x-ranges of node {@code source} and node {@code target}, widened by
     *  their margins and the spacing, overlap. */
    private static boolean overlaps(
            Environment layout, Link info,
            final Node2 source, final Node2 target, LayoutSettings settings
    ) {
        if (source == null || target == null) {
            return false;
        }
        double spacing = getSpacing(source, target, info, settings);
        final Insets b1 = getMargins(source, info);
        final Insets b2 = getMargins(target, info);
        // Spacing widens only the source's range, on both sides, so the required gap is the
        // spacing once. Example: source at x=0 with width 20, zero margins and spacing 10 gives
        // [-10, 30). A target starting at 30 does not overlap, but one starting at 29 does.
        final double l1 = layout.getX(source) - b1.left - spacing;
        final double l2 = layout.getX(target) - b2.left;
        final double r1 = layout.getX(source) + layout.getWidth(source) + b1.right + spacing;
        final double r2 = layout.getX(target) + layout.getWidth(target) + b2.right;
        // Check for overlaps.
        return l1 <= l2 && l2 < r1 || l2 <= l1 && l1 < r2;
    }

    private static Insets getMargins(Node2 v, Link info) {
        return info.getNodeData(v).getMargins();
    }

    private static double getSpacing(Node2 v, Node2 w, Link info, LayoutSettings settings) {
        app.layout.NodeInfo vInfo = info.getNodeData(v);
        app.layout.NodeInfo wInfo = info.getNodeData(w);
        // Type-0 nodes bring their own spacing, and when both do the larger wins. When neither
        // does, the settings' spacing is used, or 0 without settings.
        if (vInfo.getType() == 0 && wInfo.getType() == 0) {
            return Math.max(
                    spacingOf(vInfo.getSpacingInfo()),
                    spacingOf(wInfo.getSpacingInfo())
            );
        } else if (vInfo.getType() == 0) {
            return spacingOf(vInfo.getSpacingInfo());
        } else if (wInfo.getType() == 0) {
            return spacingOf(wInfo.getSpacingInfo());
        } else {
            return settings == null ? 0.0 : settings.getSpacing();
        }
    }

    private static boolean isNormalNode(Node2 v, Link info) {
        app.layout.NodeInfo vInfo = info.getNodeData(v);
        // Missing node data counts as not type 0.
        return vInfo != null && vInfo.getType() == 0;
    }

    /** @return the spacing contained in {@code info} if {@code info != null} and the default spacing of 10 otherwise */
    private static double spacingOf(SpacingInfo info) {
        return info == null ? defaultSpacing : info.getSpacing();
    }
}
