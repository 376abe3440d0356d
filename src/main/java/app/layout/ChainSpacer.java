/*
 * Computes a per-node spacing value for neighbouring nodes in each layer whose chains run to a
 * shared end node or come from a shared start node, and serves it through getSpacing. solve must
 * run before getSpacing: it builds a per-node double map and fills it in relax. relax first maps
 * each chain edge to the edge at the chain's far end, then walks each layer's neighbours and
 * stores a distance on the left node of each matching pair. reset drops the map.
 */
package app.layout;

import app.graph.ChainNode;
import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.GroupMap;
import app.graph.Node2;
import app.geometry.Environment;
import app.util.Factory;

/**
 * Determines spacing for chains of nodes based on their ports.
 */
class ChainSpacer implements SeparationConstraint {

    // Pre-calculated offset of nodes.
    private GroupMap cache;

    double spacing;


    /**
     * Constructor
     */
    public ChainSpacer() {
        super();
    }

    //-------------------------------------------------------------------------

    public void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    public void solve(Environment env, LayeredGraph layeredGraph, Link link) {
        // A fresh map sized by env's node count is built on every call, so values from an earlier
        // run do not carry over; relax then fills it.
        cache = Factory.createDoubleMap(new double[env.nodeCount()]);
        relax(env, layeredGraph, link, cache);
    }

    public void reset(Environment env, LayeredGraph layeredGraph, Link link) {
        cache = null;
    }

    //-------------------------------------------------------------------------

    private void relax(Environment env, LayeredGraph layeredGraph, Link link,
            GroupMap cache) {
        boolean stop = Config.STOP;

        // For each edge of a chain of type-1 nodes, "first" stores the chain's
        // edge that enters the node at its end, "last" the chain's edge that
        // leaves the node at its start.
        Edge[] first = new Edge[env.edgeCount()];
        Edge[] last  = new Edge[env.edgeCount()];

        // Initialize these arrays with identity
        for (EdgeIterator e = env.edges(); e.isValid();
             e.next()) {
            first[e.edge().index()] = e.edge();
            // Edges outside any chain keep themselves in both arrays, so the second pass can look
            // up any single out or in edge, including one that goes straight to a node not of type
            // 1.
            last[e.edge().index()] = e.edge();

            if (stop) break;
        }

        // First pass: reset the offsets and map the chain edges.
        for (int i = 0; i < layeredGraph.size(); ++i) {
            ChainNode firstCell = layeredGraph.getLayer(i).getNodes().firstCell();
            for (ChainNode cell = firstCell;
                 cell != null; cell = cell.next()) {

                Node2 current = (Node2) cell.getValue();
                // -1 marks a node without a matched neighbour; the second pass overwrites it only
                // for the left node of a matching pair, and getSpacing returns it unchanged.
                cache.setDouble(current, -1);

                // chains are followed from nodes that are not of type 1
                if (link.getNodeInfo(current).getType() != 1) {

                    // follow the chains along the outgoing edges
                    Edge edge = current.firstOutEdge();
                    while (edge != null) {
                        Node2 next = edge.target();

                        // This walk relies on every type-1 node having an outgoing edge. Example:
                        // A -e1-> B -e2-> C -e3-> D with B and C of type 1; starting from A along
                        // e1 sets last[e2] and last[e3] to e1 and stops at D.
                        while (link.getNodeInfo(next).getType() == 1) {
                            Edge chainEdge = next.firstOutEdge();
                            last[chainEdge.index()] = edge;
                            next = chainEdge.target();
                            if(stop) break;
                        }

                        edge = edge.nextOutEdge();
                    }

                    // follow the chains along the incoming edges
                    edge = current.firstInEdge();
                    while (edge != null) {
                        Node2 next = edge.source();
                        // Mirror of the outgoing walk: in the same example, starting from D along
                        // e3 sets first[e2] and first[e1] to e3 and stops at A.
                        while (link.getNodeInfo(next).getType() == 1) {
                            Edge chainEdge = next.firstInEdge();
                            first[chainEdge.index()] = edge;
                            next = chainEdge.source();
                            if(stop) break;
                        }

                        edge = edge.nextInEdge();
                    }
                }
                if(stop) break;
            }
            if(stop) break;
        }

        // Second pass: compare each pair of neighbouring nodes in a layer.
        for (int i = 0; i < layeredGraph.size(); ++i) {
            ChainNode firstCell = layeredGraph.getLayer(i).getNodes().firstCell();
            // An empty layer has no pairs and is skipped.
            if (firstCell == null) {
                continue;
            }
            Node2 current = (Node2) firstCell.getValue();
            NodeInfo currentInfo = link.getNodeInfo(current);

            for (ChainNode currentSibling = firstCell.next();
                 currentSibling != null;
                 currentSibling=currentSibling.next()) {
                Node2 sibling = (Node2) currentSibling.getValue();
                NodeInfo siblingInfo = link.getNodeInfo(sibling);
                // Pairs failing the type check leave current at -1 and still advance the window.
                if (isSpacingPair(siblingInfo, currentInfo)) {
                    // off is the sum of both nodes' offsets as given by Config.getOffset.
                    double off = computeOffset(current, currentInfo, link)
                        + computeOffset(sibling, siblingInfo, link);
                    boolean targetsMatched = false;

                    // Both nodes have a single outgoing edge: check whether
                    // their chains end at the same node.
                    if (sibling.outDegree() == 1 &&
                        current.outDegree() == 1) {

                        Edge currentOut = current.firstOutEdge();
                        Edge siblingOut = sibling.firstOutEdge();
                        // first maps a node's out edge to the edge entering its chain's end, so in
                        // the example first[e1] is e3 and the compared target is D.
                        Edge firstCurrentOut = first[currentOut.index()];
                        Edge firstSiblingOut = first[siblingOut.index()];

                        if (firstCurrentOut.target() ==
                            firstSiblingOut.target()) {
                            double targetDistance = Math.abs(env.getTargetPoint(firstCurrentOut).x -
                                               env.getTargetPoint(firstSiblingOut).x);
                            // Offsets are added only when the end points differ in x, so chains
                            // meeting at the same x store 0. Example: target x 40 and 55 with off
                            // 6 give 15 + 6 = 21.
                            if (targetDistance > 0) {
                                targetDistance += off;
                            }
                            cache.setDouble(current, targetDistance);
                            targetsMatched = true;
                        }
                    }

                    // Both nodes have a single incoming edge: check whether
                    // their chains start at the same node.
                    if (sibling.inDegree() == 1 &&
                        current.inDegree() == 1) {

                        Edge currentIn = current.firstInEdge();
                        Edge siblingIn = sibling.firstInEdge();
                        // last maps a node's in edge to the edge leaving its chain's start, so
                        // both nodes are compared by where their chains begin.
                        Edge lastCurrentIn = last[currentIn.index()];
                        Edge lastSiblingIn = last[siblingIn.index()];

                        if (lastCurrentIn.source() ==
                            lastSiblingIn.source()) {
                            double sourceDistance = Math.abs(env.getSourcePoint(lastCurrentIn).x -
                                               env.getSourcePoint(lastSiblingIn).x);
                            if (sourceDistance > 0) {
                                sourceDistance += off;
                            }

                            // With both ends matched, the smaller value wins: 21 from the targets
                            // and 0 from equal source x leave 0.
                            if(targetsMatched) {
                                // Both ends matched: only change the stored value
                                // if it gets smaller.
                                double maxVal = cache.getDouble(current);
                                if(sourceDistance < maxVal) {
                                    cache.setDouble(current, sourceDistance);
                                    if(stop) cache.setDouble(current, sourceDistance);
                                }
                            }
                            else {
                                cache.setDouble(current, sourceDistance);
                            }
                        }
                    }
                }
                // The window slides one step, so each node is compared only with its immediate
                // successor in the layer.
                current = sibling;
                currentInfo = siblingInfo;
                if(stop) break;
            }
            if(stop) return;
        }
    }

    private boolean isSpacingPair(NodeInfo infoA, NodeInfo infoB) {
        // Both nodes must have type 1, 2, 3, 8 or 9; the test is symmetric, so the argument order
        // does not matter.
        switch (infoA.getType()) {
        case 1:
        case 2:
        case 3:
        case 8:
        case 9:
            break;
        default: return false;
        }

        switch (infoB.getType()) {
        case 1:
        case 2:
        case 3:
        case 8:
        case 9:
            break;
        default: return false;
        }
        return true;
    }


    //-------------------------------------------------------------------------

    public double getSpacing(Environment env, Layer layer, Link link,
            Node2 smallNode, Node2 bigNode) {

        // Only smallNode's stored value is read; bigNode just has to be non-null. A node that was
        // never the left node of a matched pair returns -1.
        if (smallNode != null && bigNode != null) {
            return cache.getDouble(smallNode);
        }
        else {
            return 0;
        }
    }

    //-------------------------------------------------------------------------

    private static double computeOffset(Node2 node, NodeInfo info,
            Link link) {
        // Delegates to Config.getOffset; the result is half of the off sum added to a positive
        // distance in relax.
        return Config.getOffset(node, info, link);
    }

}
