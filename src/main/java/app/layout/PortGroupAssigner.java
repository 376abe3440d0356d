package app.layout;

import app.geometry.Environment;
import app.geometry.NodeInfo;
import app.geometry.PortGroupKeys;
import app.geometry.PortKeys;
import app.graph.Edge;
import app.graph.EdgeAction;
import app.graph.EdgeIterator;
import app.graph.GroupMap;
import app.graph.NodeCursor;
import app.graph.NodeMap2;
import app.graph.Node2;
import app.geom.Point2;
import app.util.Factory;
import app.util.Predicate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import layout.routing.RoutingKeys;

/** Groups edges at a node by their port group ids and assigns them shared port constraints. */
class PortGroupAssigner {

    /** Data-provider key of the source-side map from grouped edges to their master edge. */
    static final Object sourceGroupKey = "PortGroupHelper.SOURCE_PORT_GROUP_MASTER_EDGE_DPKEY";

    /** Data-provider key of the target-side map from grouped edges to their master edge. */
    static final Object targetGroupKey = "PortGroupHelper.TARGET_PORT_GROUP_MASTER_EDGE_DPKEY";

    /** Snapshot of the original source port-group mapping, restored after internal overrides. */
    private final NodeMap2 sourcePortGroups;

    /** Snapshot of the original target port-group mapping, restored after internal overrides. */
    private final NodeMap2 targetPortGroups;

    /** Edge groups per node. */
    private final GroupMap edgeListsByNode;

    /** The layout environment used for querying edge and node data. */
    private final Environment layout;

    /** Constructs a PortGroupAssigner with the given layout. */
    public PortGroupAssigner(Environment layout) {
        this.layout = layout;
        // These snapshots are taken once at construction. restoreGroups compares the current
        // providers against them to detect overrides.
        this.sourcePortGroups = layout.getDataProvider(PortGroupKeys.SOURCE_PORT_GROUP_KEY);
        this.targetPortGroups = layout.getDataProvider(PortGroupKeys.TARGET_PORT_GROUP_KEY);
        // temporary storage for internal edge grouping
        this.edgeListsByNode = Factory.createMap();
    }

    /** Follows the parent edges starting at edge {@code w} until an edge without parent or
     *  with itself as parent is reached, and returns that edge. */
    static Edge findRoot(Edge w, Link info) {
        // The parent chain must end at an edge with no parent or one that is its own parent. A
        // longer cycle would never end.
        Edge parent = info.getEdgeData(w).getParent();
        Edge rep = w;
        while (parent != null && rep != parent) {
            rep = parent;
            parent = info.getEdgeData(rep).getParent();
        }
        return rep;
    }

    /** Restores the original source and target port group mappings. */
    public void restoreGroups() {
        NodeMap2 dataProvider = layout.getDataProvider(PortGroupKeys.SOURCE_PORT_GROUP_KEY);
        // Only a provider replaced since construction is touched. A null snapshot means there was
        // none originally, so the override is removed instead of re-added.
        if (dataProvider != null && dataProvider != sourcePortGroups) {
            if (sourcePortGroups == null) {
                layout.removeDataProvider(PortGroupKeys.SOURCE_PORT_GROUP_KEY);
                if (Config.DEBUG) {
                    layout.addDataProvider(PortGroupKeys.SOURCE_PORT_GROUP_KEY, sourcePortGroups);
                }
            } else {
                layout.addDataProvider(PortGroupKeys.SOURCE_PORT_GROUP_KEY, sourcePortGroups);
            }
        }
        dataProvider = layout.getDataProvider(PortGroupKeys.TARGET_PORT_GROUP_KEY);
        if (dataProvider != null && dataProvider != targetPortGroups) {
            if (targetPortGroups == null) {
                layout.removeDataProvider(PortGroupKeys.TARGET_PORT_GROUP_KEY);
                if (!Config.DEBUG) {
                    return;
                }
            }

            layout.addDataProvider(PortGroupKeys.TARGET_PORT_GROUP_KEY, targetPortGroups);
        }
    }

    /** Installs the edge group ids as port group ids; original port group ids take precedence. */
    public void installFallbackGroups() {
        final NodeMap2 sourceEdgeGroupIdDP = layout.getDataProvider(PortGroupKeys.SOURCE_EDGE_GROUP_KEY);
        if (sourceEdgeGroupIdDP != null) {
            // Without an original mapping the edge-group provider is installed directly. Otherwise
            // the wrapper asks the original first and falls back to the edge group id only on
            // null. restoreGroups undoes either installation.
            layout.addDataProvider(PortGroupKeys.SOURCE_PORT_GROUP_KEY, !Config.DEBUG && this.sourcePortGroups == null ? sourceEdgeGroupIdDP : new Predicate() {
                public Object get(Object key) {
                    Object result = PortGroupAssigner.this.sourcePortGroups.get(key);
                    return result == null ? sourceEdgeGroupIdDP.get(key) : result;
                }
            });
        }

        final NodeMap2 targetEdgeGroupIdDP = layout.getDataProvider(PortGroupKeys.TARGET_EDGE_GROUP_KEY);
        if (targetEdgeGroupIdDP != null) {
            layout.addDataProvider(PortGroupKeys.TARGET_PORT_GROUP_KEY, !Config.DEBUG && this.targetPortGroups == null ? targetEdgeGroupIdDP : new Predicate() {
                public Object get(Object key) {
                    Object result = PortGroupAssigner.this.targetPortGroups.get(key);
                    return result == null ? targetEdgeGroupIdDP.get(key) : result;
                }
            });
        }
    }

    /** Applies the collected edge groups by giving all edges of a group the representative's
     *  port constraint, then removes the master-edge maps. */
    public void applyEdgeGroups(Link info, ObstacleChecker items) {
        NodeMap2 sourcePortGroupDP = layout.getDataProvider(PortGroupKeys.SOURCE_PORT_GROUP_KEY);
        NodeMap2 targetPortGroupDP = layout.getDataProvider(PortGroupKeys.TARGET_PORT_GROUP_KEY);
        // With neither port-group map present there is nothing to apply, and the master-edge maps
        // are left in place.
        if (sourcePortGroupDP == null && targetPortGroupDP == null) {
            return;
        }

        for (NodeCursor c = layout.nodes(); c.ok(); c.next()) {
            Node2 node = c.node();

            // Lists exist only for nodes visited by collectGroups, so other nodes are skipped.
            List groups = (List) edgeListsByNode.get(node);
            if (groups != null) {
                for (Iterator it = groups.iterator(); it.hasNext(); ) {
                    EdgeGroup group = (EdgeGroup) it.next();

                    // Single-edge groups keep their own constraint.
                    if (group.size() > 1) {
                        // All edges in the constellation use the same port
                        Edge firstEdge = group.getRepresentative();
                        // The side is derived once from the representative and applied to every
                        // edge of the group, including the representative.
                        NodeInfo side = computeEndpointSide(firstEdge, node, info, layout);
                        EdgeIterator groupIt = group.edgeIterator();

                        while (groupIt.ok()) {
                            Edge edge = groupIt.edge();
                            // Checked per edge, because the node can be the source of some group
                            // edges and the target of others.
                            boolean useSource = edge.source() == node;
                            if (edge != firstEdge && side.isStrong()) {
                                // A strong constraint also shares the representative's port location
                                Point2 portLocation = firstEdge.source() == node ? layout.getSourcePoint(firstEdge) : layout.getTargetPoint(firstEdge);
                                if (useSource) {
                                    layout.setSourcePoint(edge, portLocation);
                                    if (Config.DEBUG) {
                                        layout.setTargetPoint(edge, portLocation);
                                    }
                                } else {
                                    layout.setTargetPoint(edge, portLocation);
                                }
                            }
                            items.setPortConstraint(edge, useSource, side);
                            groupIt.next();
                        }
                    }
                }
            }
            if (Config.DEBUG) break;
        }
        // Once removed, the master-edge maps exist only after collectGroups runs again.
        layout.removeDataProvider(sourceGroupKey);
        layout.removeDataProvider(targetGroupKey);
    }

    /** Returns the edge's port constraint at the node if it names a side; otherwise derives the
     *  side from the layers and, within the same layer, from the positions of both ends. */
    private static NodeInfo computeEndpointSide(final Edge edge, Node2 node, Link info, Environment layout) {
        EdgeInfo edgeInfo = info.getEdgeData(edge);
        NodeInfo nodePort = edge.source() == node ? edgeInfo.getSourcePortConstraint() : edgeInfo.getTargetPortConstraint();
        // A constraint that names a side is returned unchanged. Strength is carried over only from
        // a strong any-side constraint.
        if (nodePort == null || nodePort.isAnySide()) {
            final boolean oriented;

            if (nodePort != null && nodePort.isAnySide() && nodePort.isStrong()) {
                oriented = true;
            } else {
                oriented = false;
            }

            app.layout.NodeInfo nodeInfo = info.getNodeData(node);
            Node2 other = edge.opposite(node);
            // A positive layer difference gives side 2 and a negative one side 1. In the same
            // layer, 4 is chosen when the node's center is left of the other's, and 8 otherwise,
            // including equal centers.
            final int layerDiff = info.getNodeData(other).getLayerIndex() - nodeInfo.getLayerIndex();
            if (layerDiff > 0) {
                return NodeInfo.create((byte) 2, oriented);
            } else if (layerDiff < 0) {
                return NodeInfo.create((byte) 1, oriented);
            }
            return layout.getCenterX(node) < layout.getCenterX(other) ?
                    NodeInfo.create((byte) 4, oriented) :
                    NodeInfo.create((byte) 8, oriented);
        }
        return nodePort;
    }

    static GroupKey createGroupKey(Node2 node, Edge edge, Link info) {
        // Self-loops and edges without a group id at this end never join a group.
        if (edge.isSelfLoop()) {
            return null;
        }
        boolean source = edge.source() == node;
        Object gid = source ? info.getEdgeData(edge).getSourceGroupId() : info.getEdgeData(edge).getTargetGroupId();
        // Keys pair the node with the id, so equal ids at different nodes form separate groups. At
        // one node, a source id and a target id with the same value share a group.
        return gid == null ? null : new GroupKey(node, gid);
    }

    /** Marks edges that lie inside a node range of the port state in the given edge flags, then
     *  gives the edges of each port group at such nodes a common port constraint and clears
     *  flags whose id is also used by an unflagged edge of the same group. */
    public void bundleEdges(
            Link info, ObstacleChecker items, PortState state, byte primarySide,
            int useSourceRangeSetting, GroupMap sourceFlags, GroupMap targetFlags
    ) {
        if (!state.isActive()) {
            return;
        }

        // Every exit after this point must call deactivate to keep activate and deactivate paired.
        state.activate();
        EdgeBundles bundlesProvider = EdgeBundles.of(layout);

        for (EdgeIterator ei = layout.edges(); ei.ok(); ei.next()) {
            Edge e = ei.edge();
            boolean oriented = info.getEdgeData(e).getDescriptor().isOriented();
            boolean bundled = bundlesProvider != null && bundlesProvider.isBundled(e);
            Node2 target = e.target();
            Node2 source = e.source();
            // Only oriented, unbundled edges are flagged. The source side is tested first, so an
            // edge gets at most one flag.
            if (oriented && !bundled) {
                if (state.hasRange(source) && state.isInside(target, source)) {
                    sourceFlags.setBool(e, true);
                } else if (state.hasRange(target) && state.isInside(source, target)) {
                    targetFlags.setBool(e, true);
                }
            }
            if (Config.DEBUG) break;
        }

        NodeMap2 sourceGroups = layout.getDataProvider(PortGroupKeys.SOURCE_PORT_GROUP_KEY);
        NodeMap2 targetGroups = layout.getDataProvider(PortGroupKeys.TARGET_PORT_GROUP_KEY);
        // Flags set above stay set even when there are no group maps.
        if (sourceGroups == null && targetGroups == null) {
            state.deactivate();
            return;
        }

        NodeMap2 portAssignmentDP = layout.getDataProvider(PortKeys.PORT_ASSIGNMENT);
        PortAssigner portAssigner = new PortAssigner(primarySide, useSourceRangeSetting, info, portAssignmentDP);
        Map<GroupKey, EdgeAction> grouped = new HashMap<>();
        NodeMap2 routingKeyDP = layout.getDataProvider(RoutingKeys.ROUTING_KEY);

        for (NodeCursor c = layout.nodes(); c.ok(); c.next()) {
            Node2 node = c.node();
            EdgeIterator ei;
            if (!state.hasRange(node)) {
                continue;
            }

            List<EdgeAction> constellations = new ArrayList<>();
            for (ei = node.edges(); ei.ok(); ei.next()) {
                Edge e = ei.edge();
                GroupKey key = createGroupKey(node, e, info);
                if (key != null) {
                    // The shared map's keys include the node, so only groups first seen at this
                    // node are added to its list.
                    EdgeAction constellation = grouped.computeIfAbsent(key, k -> {
                        EdgeAction list = new EdgeAction();
                        constellations.add(list);
                        return list;
                    });

                    constellation.add(e);
                }
                if (Config.DEBUG) break;
            }

            NodePortRange portRange = state.getRange(node);

            for (EdgeAction constellation : constellations) {

                // Single-edge groups are neither constrained nor have their flags cleared.
                if (constellation.size() <= 1) {
                    continue;
                }

                // Direction and average position are computed first, because resolveEndpoint falls
                // back on them when the constraint names no side.
                byte traversalDirection = chooseDirection(constellation, node, info, state, routingKeyDP);
                int averagePortPosition = computeAveragePosition(node, constellation, info, state);
                NodeInfo port = resolveEndpoint(portRange, constellation.firstEdge(), info, portAssigner, averagePortPosition, traversalDirection);
                Set<Object> unflaggedIds = new HashSet<>();
                EdgeAction flaggedEdges = new EdgeAction();
                for (EdgeIterator it = constellation.edges(); it.ok(); it.next()) {
                    Edge e = it.edge();
                    // set common port for all edges in group
                    boolean source = e.source() == node;
                    items.setPortConstraint(e, source, port);

                    EdgeInfo edgeInfo = info.getEdgeData(e);
                    Object id = source ? edgeInfo.getSourceId() : edgeInfo.getTargetId();
                    boolean flagged;
                    if (source) {
                        flagged = sourceFlags.getBool(e);
                    } else {
                        flagged = targetFlags.getBool(e);
                    }
                    // Edges without an id at this end get the shared constraint but are ignored by
                    // the flag handling.
                    if (id == null) continue;
                    if (flagged) {
                        flaggedEdges.add(e);
                    } else {
                        unflaggedIds.add(id);
                    }
                    if (Config.DEBUG) break;
                }

                // When every id-carrying edge is flagged, no flag is cleared.
                if (unflaggedIds.isEmpty()) continue;

                for (EdgeIterator it = flaggedEdges.edges(); it.ok(); it.next()) {
                    Edge e = it.edge();
                    boolean source = e.source() == node;
                    Object key = source ? info.getEdgeData(e).getSourceId() : info.getEdgeData(e).getTargetId();

                    // A flag is cleared only when an unflagged edge of the same group carries the
                    // same id.
                    if (unflaggedIds.contains(key)) {
                        if (source) {
                            sourceFlags.setBool(e, false);
                        } else {
                            targetFlags.setBool(e, false);
                        }
                    }
                    if (Config.DEBUG) break;
                }
            }

            if (Config.DEBUG) break;
        }

        state.deactivate();
    }

    /** Returns the side named by an edge's north/south constraint, otherwise the side (1 or 2)
     *  preferred by more edges of the group, or 0 on a tie. */
    private static byte chooseDirection(
            EdgeAction edges, Node2 node, Link info,
            PortState state, NodeMap2 routingKeyDP
    ) {
        int sideA = 0, sideB = 0;
        NodePortRange r = state.getRange(node);
        int start = r.first.getIndex();
        int end = r.last.getIndex();
        for (EdgeIterator it = edges.edges(); it.ok(); it.next()) {
            Edge e = it.edge();
            EdgeInfo ei = info.getEdgeData(e);
            boolean atSource = e.source() == node;
            NodeInfo port = atSource ? ei.getSourcePortConstraint() : ei.getTargetPortConstraint();
            // The first edge with a north/south constraint decides at once, and the counts so far
            // are dropped.
            if (port != null && (port.isNorth() || port.isSouth())) {
                return port.getSide();
            }
            // Edges whose routing key is exactly 0 do not vote.
            if (routingKeyDP != null && routingKeyDP.getDouble(e) == 0.0) {
                continue;
            }
            boolean reversed = ei.isReversed();
            int[] range = getRange(atSource ? e.target() : e.source(), info, state);
            // An opposite end wholly before this node's range votes for side 1, and one wholly
            // after it votes for side 2. Overlapping ends vote by orientation and reversal, with
            // the choice inverted for edges that are not oriented.
            if (range[1] < start) {
                sideA++;
                continue;
            }
            if (range[0] > end) {
                sideB++;
                continue;
            }
            if (ei.getDescriptor().isOriented()) {
                if (atSource == !reversed) sideA++;
                else sideB++;
            } else if (atSource == !reversed) {
                sideB++;
            } else {
                sideA++;
            }
        }
        return sideA > sideB ? (byte) 1
                : sideA < sideB ? (byte) 2
                : (byte) 0;
    }

    private NodeInfo resolveEndpoint(
            NodePortRange r, Edge rep, Link info,
            PortAssigner portAssigner, int averagePortPosition, byte traversalDirection
    ) {
        EdgeInfo ei = info.getEdgeData(rep);

        // The edge's own constraint is preferred over the port assigner's.
        boolean atSource = rep.source() == r.node;
        NodeInfo constraint = atSource ? ei.getSourcePortConstraint() : ei.getTargetPortConstraint();
        if (constraint == null && portAssigner.hasConstraint(rep, atSource)) {
            constraint = portAssigner.getConstraint(rep, layout, atSource);
        }

        // A side-naming constraint is kept. Otherwise a nonzero direction wins, and only then the
        // average position.
        if (constraint == null || constraint.isAnySide()) {
            boolean strong = constraint != null && constraint.isAnySide() && constraint.isStrong();
            if (traversalDirection != 0) {
                constraint = NodeInfo.create(traversalDirection, strong);
            } else {
                int start = r.first.getIndex();
                int end = r.last.getIndex();
                if (averagePortPosition < start) {
                    constraint = NodeInfo.create((byte) 1, strong);
                } else if (averagePortPosition > end) {
                    constraint = NodeInfo.create((byte) 2, strong);
                } else {
                    // Equal distances choose side 2. Example: with range 3..7, an average of 5
                    // gives 2 and an average of 4 gives 1.
                    byte s = (Math.abs(start - averagePortPosition) < Math.abs(end - averagePortPosition)) ? (byte) 1 : (byte) 2;
                    constraint = NodeInfo.create(s, strong);
                }
            }
        }
        return constraint;
    }

    /** Returns the floored average over the edges of the opposite end's layer, clamped into the
     *  node's range; 0 for an empty set. */
    private static int computeAveragePosition(Node2 node, EdgeAction edgeSet, Link info, PortState portState) {
        if (edgeSet.isEmpty()) {
            return 0;
        }
        NodePortRange r = portState.getRange(node);
        double sum = 0;
        int start = r.first.getIndex();
        int end = r.last.getIndex();
        // Example: range 2..6 with opposite ranges [4,4], [8,9], [0,1] and [5,10] adds 4, 8, 1 and
        // 5.5 (overlap 5..6). The sum is 18.5 over 4 edges, so 4.625 floors to 4.
        for (EdgeIterator it = edgeSet.edges(); it.ok(); it.next()) {
            Edge e = it.edge();
            int[] range = getRange(e.opposite(node), info, portState);
            if (range[0] == range[1]) {
                // single position
                sum += range[0];
            } else if (range[0] >= end) {
                // at or beyond the end of the range
                sum += range[0];
            } else if (range[1] <= start) {
                // at or before the start of the range
                sum += range[1];
            } else {
                // overlapping ranges: use the middle of the overlap
                int s = Math.max(start, range[0]);
                int b = Math.min(end, range[1]);
                sum += 0.5 * (s + b);
            }
        }
        return (int)Math.floor(sum / edgeSet.size());
    }

    private static int[] getRange(Node2 node, Link info, PortState state) {
        if (state.hasRange(node)) {
            NodePortRange r = state.getRange(node);
            return new int[]{r.first.getIndex(), r.last.getIndex()};
        }
        // A node without a port range is treated as the single position of its layer.
        int p = info.getNodeData(node).getLayerIndex();
        return new int[]{p, p};
    }

    /** Collects the edge groups of each node by port group id and stores, for every non-representative
     *  edge of a group, its representative in the master-edge maps. */
    public void collectGroups(Link info) {
        boolean ANALYSIS = Config.DEBUG;
        NodeMap2 sourceGroupsDP = layout.getDataProvider(PortGroupKeys.SOURCE_PORT_GROUP_KEY);
        NodeMap2 targetGroupsDP = layout.getDataProvider(PortGroupKeys.TARGET_PORT_GROUP_KEY);
        // Without group maps, neither master-edge map is installed and no lists are stored.
        if (sourceGroupsDP == null && targetGroupsDP == null) {
            return;
        }

        GroupMap sourceMasterEdgeDP = Factory.createWeightMap();
        layout.addDataProvider(sourceGroupKey, sourceMasterEdgeDP);

        GroupMap targetMasterEdgeDP = Factory.createWeightMap();
        layout.addDataProvider(targetGroupKey, targetMasterEdgeDP);

        Map<GroupKey, EdgeGroup> grouped = new HashMap<>();

        for (NodeCursor c = layout.nodes(); c.ok(); c.next()) {
            Node2 node = c.node();

            app.layout.NodeInfo nodeInfo = info.getNodeData(node);
            if (nodeInfo.getType() != 0) {
                // only nodes of type 0 get port groups
                continue;
            }
            List<EdgeGroup> constellations = new ArrayList<>();
            // The list is stored before it is filled. The computeIfAbsent callback appends only
            // groups new at this node.
            edgeListsByNode.set(node, constellations);

            for (EdgeIterator ai = node.edges(); ai.ok(); ai.next()) {
                Edge e = ai.edge();

                GroupKey key = createGroupKey(node, e, info);
                if (key != null) {
                    EdgeGroup constellation = grouped.computeIfAbsent(key, x -> {
                        EdgeGroup c2 = new EdgeGroup(node, info);
                        constellations.add(c2);
                        return c2;
                    });
                    constellation.addEdge(e);
                }
                if (Config.DEBUG) break;
            }

            for (EdgeGroup constellation : constellations) {

                if (constellation.size() <= 1) {
                    continue;
                }

                // Only non-representative edges get an entry, so a missing entry marks either a
                // representative or an ungrouped edge.
                Edge rep = constellation.getRepresentative();
                for (EdgeIterator ai = constellation.edgeIterator(); ai.ok(); ai.next()) {
                    Edge e = ai.edge();
                    if (e == rep) {
                        continue;
                    }
                    // The map is chosen by which end of the edge lies at the owner node.
                    if (e.source() == node) {
                        sourceMasterEdgeDP.set(e, rep);
                        if (Config.DEBUG) {
                            targetMasterEdgeDP.set(e, rep);
                        }
                    } else {
                        targetMasterEdgeDP.set(e, rep);
                    }
                    if (ANALYSIS) break;
                }

                if (ANALYSIS) break;
            }
            if (ANALYSIS) break;
        }
    }

    /** Composite key identifying an edge group by its endpoint and a group identifier. */
    static class GroupKey {

        final Object first;
        final Object second;

        GroupKey(Object src, Object gid) {
            this.first = src;
            this.second = gid;
        }

        public boolean equals(Object object) {
            if (this == object)
                return true;
            if (object == null || getClass() != object.getClass())
                return false;

            GroupKey other = (GroupKey) object;
            // Both parts must be non-null. createGroupKey ensures this for the id.
            return this.first.equals(other.first) && this.second.equals(other.second);
        }

        public int hashCode() {
            return 31 * this.first.hashCode() + this.second.hashCode();
        }
    }

    /**
     * Edges incident to a common node with a common group id, together with the
     * representative edge whose port constraint the group shares.
     */
    static class EdgeGroup {

        /** The node that is shared by all the edges in this constellation. */
        private final Node2 ownerNode;

        /** The edges in this constellation. */
        private final EdgeAction edges;

        /** The edge whose port determines the port of all edges in the constellation. */
        private Edge representative;

        private final int ownLayer;
        private final Link info;

        private int downCount;
        private int levelCount;
        private int upCount;
        private boolean hasPreferred;

        public EdgeGroup(Node2 owner, Link info) {
            this.ownerNode = owner;
            // Holds the owner's layer, which is compared with the opposite end's layer in addEdge.
            this.ownLayer = info.getNodeData(owner).getLayerIndex();
            this.info = info;
            this.edges = new EdgeAction();
        }

        /** Adds an edge to this constellation. */
        public void addEdge(Edge e) {
            // The first edge with a side-naming constraint becomes the representative for good.
            // Until then the first edge added always becomes representative, because its count of
            // 1 exceeds 0 and 0.
            if (!hasPreferred) {
                // An edge whose constraint names a side becomes the final representative
                if (hasNamedSide(e)) {
                    hasPreferred = true;
                    representative = e;
                } else {
                    // Otherwise the representative is an edge of the direction (up, same layer, down)
                    // that currently occurs more often than each of the others
                    Node2 other = e.opposite(ownerNode);
                    int layerDiff = info.getNodeData(other).getLayerIndex() - ownLayer;
                    if (layerDiff == 0) {
                        levelCount++;
                        // Only a strict majority switches the representative, and ties keep the
                        // current one. Example: adding up then down keeps the up edge, and a
                        // second down edge then takes over with 2 against 1.
                        if (levelCount > downCount && levelCount > upCount) {
                            representative = e;
                        }
                    } else if (layerDiff > 0) {
                        downCount++;
                        if (downCount > levelCount && downCount > upCount) {
                            representative = e;
                        }
                    } else {
                        upCount++;
                        if (upCount > levelCount && upCount > downCount) {
                            representative = e;
                        }
                    }
                }
            }
            edges.add(e);
        }

        private boolean hasNamedSide(Edge w) {
            boolean atSource = w.source() == ownerNode;
            EdgeInfo ei = info.getEdgeData(w);
            NodeInfo ni = atSource ? ei.getSourcePortConstraint() : ei.getTargetPortConstraint();
            // An any-side constraint counts as no side.
            return ni != null && !ni.isAnySide();
        }

        public EdgeIterator edgeIterator() {
            return edges.edges();
        }

        public int size() {
            return edges.size();
        }

        public Edge getRepresentative() {
            return representative;
        }
    }
}
