/*
 * Handles edges that span more than one layer by replacing each one with a chain of per-layer
 * nodes joined by edges, and later folds the chain geometry back into the original edge.
 * splitLongEdges and insertDummies build the chains with the factory passed in and hide the
 * original edge. findLane picks the chain's lane from bundling, a per-edge map in the environment
 * or lane overfill. straightenBends later copies each chain's points onto its owner edge, unhides
 * that edge and deletes the chain nodes, walking chains of nodes whose info type is 1.
 * mergeDummyPath removes a single chain node by joining its two edges.
 */
package app.layout;

import app.geom.Point2;
import app.geometry.EdgePath;
import app.geometry.Environment;
import app.geometry.partition.PartitionRow;
import app.graph.Edge;
import app.graph.EdgeAction;
import app.graph.LinkedChain;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeMap2;

final class SequenceRouter {
    /**
     * The edge array is taken before the loop, so edges created by insertDummies are never
     * visited. Only edges whose target layer index exceeds the source's by at least two are split,
     * and the created edges are not collected.
     */
    public void splitLongEdges(Environment env, LayeredGraph layeredGraph, Link layoutInfo, ObstacleChecker items) {
        boolean compacting = Config.flag;
        Edge[] allEdges = env.getEdgeArray();

        int i;
        for (i = 0; i < allEdges.length; ++i) {
            Edge edge = allEdges[i];
            if (layoutInfo.getNodeInfo(edge.source()).getLayerIndex() + 1 < layoutInfo.getNodeInfo(edge.target()).getLayerIndex()) {
                insertDummies(env, edge, layeredGraph, layoutInfo, items, false);
            }

            if (compacting) {
                break;
            }
        }
    }

    /**
     * Each chain is rebuilt once: unhiding its owner edge makes env.contains true, so the later
     * nodes of the same chain skip the block. The owner's path is the concatenation, over the
     * chain edges in order, of each edge's source point, bends and target point. A target point is
     * left out when it equals that edge's source point.
     */
    public void straightenBends(Environment env, Link layoutInfo) {
        boolean compacting = Config.flag;
        NodeCursor nodeCursor = env.nodes();

        while (nodeCursor.ok()) {
            Node2 nodeObj = nodeCursor.node();
            NodeInfo nodeInfo = layoutInfo.getNodeInfo(nodeObj);
            if (nodeInfo.getType() == 1 && !env.contains(nodeInfo.getOwnerEdge())) {
                // walk back to the first dummy of the chain
                Node2 previous = nodeObj.firstInEdge().source();

                while (layoutInfo.getNodeInfo(previous).getType() == 1) {
                    nodeObj = previous;
                    previous = nodeObj.firstInEdge().source();
                    if (compacting) {
                        break;
                    }
                }

                // The owner edge is made visible before setPath assigns it the collected points.
                env.unhideEdge(nodeInfo.getOwnerEdge());
                Edge startEdge = nodeObj.firstInEdge();
                LinkedChain points = new LinkedChain();

                while (layoutInfo.getNodeInfo(startEdge.target()).getType() == 1) {
                    boolean pointEqual = false;
                    Point2 firstPort = env.getSourcePoint(startEdge);
                    points.add(firstPort);
                    points.appendAll(env.getPoints(startEdge));
                    Point2 lastPort = env.getTargetPoint(startEdge);
                    pointEqual = lastPort.equals(firstPort);
                    if (compacting) {
                        break;
                    }

                    if (!pointEqual) {
                        points.add(lastPort);
                    }

                    // The loop stops at the first edge whose target is not of type 1; that last
                    // edge is added after the loop.
                    startEdge = startEdge.target().firstOutEdge();
                    if (!compacting) {
                        continue;
                    }

                    break;
                }

                Point2 firstPortLast = env.getSourcePoint(startEdge);
                points.add(firstPortLast);
                points.appendAll(env.getPoints(startEdge));
                Point2 lastPort = env.getTargetPoint(startEdge);
                if (!lastPort.equals(firstPortLast)) {
                    points.add(lastPort);
                }

                env.setPath(nodeInfo.getOwnerEdge(), points);
            }

            nodeCursor.next();
            if (compacting) {
                break;
            }
        }

        // Chain nodes are removed in a second pass, so that the first pass can still walk complete
        // chains.
        nodeCursor = env.nodes();

        while (nodeCursor.ok()) {
            if (layoutInfo.getNodeInfo(nodeCursor.node()).getType() == 1) {
                env.removeNode(nodeCursor.node());
            }

            nodeCursor.next();
            if (compacting) {
                break;
            }
        }

    }

    /**
     * Joins dummy's first in edge and first out edge into the in edge, which keeps its own bends
     * and gains the dummy's port location or locations, the out edge's bends and the out edge's
     * target point. It is reconnected to the out edge's target, and only then are the out edge and
     * dummy removed. All points are copied before changeEdge, while the out edge's geometry is
     * still available.
     */
    public void mergeDummyPath(Environment layoutContext, LayeredGraph layeredGraph, Node2 dummy, Link layoutInfo, ObstacleChecker items) {
        boolean compacting = Config.flag;
        Edge inEdge = dummy.firstInEdge();
        Edge outEdge = dummy.firstOutEdge();
        EdgePath inDummyPath = layoutContext.getEdgeLayout(inEdge);
        EdgePath outDummyPath = layoutContext.getEdgeLayout(outEdge);
        Point2 newBend = layoutContext.getTargetPoint(inEdge);
        inDummyPath.addPoint(newBend.x, newBend.y);
        Point2 secondStart = layoutContext.getSourcePoint(outEdge);
        // The out edge's source point becomes a second bend only when it differs from the in
        // edge's target point.
        if (secondStart.x != newBend.x || secondStart.y != newBend.y) {
            inDummyPath.addPoint(secondStart.x, secondStart.y);
        }

        int i = 0;

        while (i < outDummyPath.pointCount()) {
            Point2 bend = outDummyPath.getPoint(i);
            inDummyPath.addPoint(bend.x, bend.y);
            ++i;
            if (compacting) {
                return;
            }

            if (compacting) {
                break;
            }
        }

        inDummyPath.setTargetPoint(outDummyPath.getTargetPoint());
        layoutContext.changeEdge(inEdge, inEdge.source(), outEdge.target());
        layoutContext.removeEdge(outEdge);
        layoutContext.removeNode(dummy);
    }

    /**
     * Returns a lane only when both endpoints have lane bounds in their layer's partition row and
     * at least one of them is overfull. The lane with the larger capacity wins, and ties go to the
     * source. Example: source capacity 3 with 5 used, target capacity 4 with 1 used; the source is
     * overfull and 3 < 4, so the target's lane is chosen.
     */
    private static Rank chooseLane(Edge edge, LayeredGraph layeredGraph, Link layoutInfo) {
        NodeInfo sourceInfo = layoutInfo.getNodeInfo(edge.source());
        NodeInfo tgtInfo = layoutInfo.getNodeInfo(edge.target());
        Rank.Bounds sourceLaneInfo = findLaneInfo(sourceInfo, layeredGraph);
        Rank.Bounds tgtLaneInfo = findLaneInfo(tgtInfo, layeredGraph);
        if (sourceLaneInfo == null || tgtLaneInfo == null) {
            return null;
        } else if (isOverfull(sourceLaneInfo) || isOverfull(tgtLaneInfo)) {
            return sourceLaneInfo.getCapacity() < tgtLaneInfo.getCapacity() ? tgtInfo.getLane() : sourceInfo.getLane();
        } else {
            return null;
        }
    }

    private static boolean isOverfull(Rank.Bounds laneInfo) {
        return laneInfo.getUsed() > laneInfo.getCapacity();
    }

    /**
     * Returns null when the node has no info or no lane, or when its layer has no partition row.
     */
    private static Rank.Bounds findLaneInfo(NodeInfo sourceInfo, LayeredGraph layeredGraph) {
        Rank.Bounds laneInfo = null;
        if (sourceInfo != null && sourceInfo.getLane() != null) {
            PartitionRow row = layeredGraph.getLayer(sourceInfo.getLayerIndex()).getPartitionRow();
            if (row == null) {
                return null;
            } else {
                laneInfo = sourceInfo.getLane().getBounds(row);
                return laneInfo;
            }
        } else {
            return null;
        }
    }

    /**
     * Example: source in layer 2, target in layer 5, giving dummies in layers 3 and 4 and edges
     * source→d3, d3→d4, d4→target. createEdge's fourth argument is true only for the segment
     * leaving the real source, and the fifth only for the segment entering the target. Returns the
     * created edges only when restoring is true, null otherwise, and also null when the edge spans
     * at most one layer.
     */
    public EdgeAction insertDummies(Environment layoutContext, Edge edge, LayeredGraph layeredGraph, Link layoutInfo, ObstacleChecker items, boolean restoring) {
        boolean compacting = Config.flag;
        NodeInfo sourceInfo = layoutInfo.getNodeInfo(edge.source());
        NodeInfo tgtInfo = layoutInfo.getNodeInfo(edge.target());
        if (sourceInfo.getLayerIndex() + 1 >= tgtInfo.getLayerIndex()) {
            return null;
        } else {
            EdgeAction edgeAction = null;
            if (restoring) {
                edgeAction = new EdgeAction();
            }

            Node2 sourceBranch = edge.source();
            // All dummies of one edge share this lane, which may be null.
            Rank lane = findLane(edge, layoutContext, layoutInfo, layeredGraph);
            int i = sourceInfo.getLayerIndex() + 1;
            Node2 tgtBranch = edge.target();

            // one dummy node per layer between source and target
            while (i < tgtInfo.getLayerIndex()) {
                Node2 dummy = items.createDummyNode(layeredGraph.getLayer(i), edge, lane);
                if (compacting) {
                    tgtBranch = dummy;
                    break;
                }

                Edge outEdge = items.createEdge(sourceBranch, dummy, edge, sourceBranch == edge.source(), false);
                if (edgeAction != null) {
                    edgeAction.add(outEdge);
                }

                sourceBranch = dummy;
                ++i;
            }

            Edge lastEdge = items.createEdge(sourceBranch, tgtBranch, edge, false, true);
            if (edgeAction != null) {
                edgeAction.add(lastEdge);
            }

            // The original edge is hidden only if the environment still contains it.
            if (layoutContext.contains(edge)) {
                layoutContext.hideEdge(edge);
            }

            return edgeAction;
        }
    }

    /**
     * For a bundled original edge, findFixedLane is tried first. Next, when the environment has
     * the map under the string key, true selects the source's lane, or the target's when the edge
     * info is reversed, and false does the opposite. Only without that map is chooseLane
     * consulted, so an existing map fully decides the result.
     */
    static Rank findLane(Edge parent, Environment layoutContext, Link layoutInfo, LayeredGraph layeredGraph) {
        if (parent == null) {
            return null;
        } else {
            NodeMap2 preferredLaneMap = layoutContext.getDataProvider("com.yworks.yfiles.bpmn.layout.BpmnLayouter.ASSIGN_DUMMIES_TO_SOURCE_LANE");
            EdgeBundles bundles = EdgeBundles.of(layoutContext);
            Edge originalEdge = layoutInfo.getEdgeInfo(parent).getOriginalEdge();
            if (bundles != null && bundles.isBundled(originalEdge)) {
                Rank preferredLane = findFixedLane(parent, layoutInfo);
                if (preferredLane != null) return preferredLane;
            }
            if (preferredLaneMap != null) {
                EdgeInfo edgeInfo = layoutInfo.getEdgeInfo(parent);
                NodeInfo sourceInfo = layoutInfo.getNodeInfo(parent.source());
                NodeInfo tgtInfo = layoutInfo.getNodeInfo(parent.target());
                if (preferredLaneMap.getBool(parent)) {
                    return edgeInfo.isReversed() ? tgtInfo.getLane() : sourceInfo.getLane();
                } else {
                    return edgeInfo.isReversed() ? sourceInfo.getLane() : tgtInfo.getLane();
                }
            } else return chooseLane(parent, layeredGraph, layoutInfo);
        }
    }

    /**
     * When either endpoint's info type is 17, returns the source's lane if the source has that
     * type and the target's lane otherwise. Returns null when neither endpoint has type 17 or the
     * chosen lane is null.
     */
    private static Rank findFixedLane(Edge parent, Link layoutInfo) {
        Node2 sourceObj = parent.source();
        Node2 targetObj = parent.target();
        NodeInfo sourceInfo = layoutInfo.getNodeInfo(sourceObj);
        NodeInfo tgtInfo = layoutInfo.getNodeInfo(targetObj);
        if (sourceInfo.getType() == 17 || tgtInfo.getType() == 17) {
            Rank preferredLane = null;
            if (sourceInfo.getType() == 17) {
                preferredLane = sourceInfo.getLane();
                if (Config.flag) preferredLane = tgtInfo.getLane();
            } else {
                preferredLane = tgtInfo.getLane();
            }

            if (preferredLane != null) {
                return preferredLane;
            }
        }

        return null;
    }
}
