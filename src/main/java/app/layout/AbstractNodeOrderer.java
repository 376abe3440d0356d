package app.layout;

import app.graph.Edge;
import app.graph.GroupMap;
import app.graph.ChainNode;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.EdgeLabelData;
import app.graph.NodeMap2;
import app.layout.Blockage;
import app.geometry.Environment;
import app.util.Comparators;
import app.util.Factory;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

/**
 * A base class with functionality necessary for certain algorithms.
 */
public abstract class AbstractNodeOrderer implements LayoutPhaseBase {
    /**
     * Defaults are orientation 0 and spacing 4; both are passed to the CrossingComparator cost
     * function.
     */
    protected AbstractNodeOrderer() {
        orientation = 0;
        spacing = 4;
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Retrieves the node spacing attribute.
     *
     * @return the node spacing
     */
    public int getSpacing() {
        return spacing;
    }

    /**
     * Sets the node spacing attribute.
     *
     * @param spacing the node spacing
     */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Sets the orientation attribute i.e. the orientation of the drawing.
     *
     * @param orientation the orientation
     */
    public void setOrientation(byte orientation) {
        this.orientation = orientation;
    }

    /**
     * Retrieves the orientation attribute.
     *
     * @return the orientation
     */
    public byte getOrientation() {
        return orientation;
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Performs the layout given a graph structure.
     */
    public abstract void layout(
            Environment env, LayeredGraph layers, Link link, ObstacleChecker items);

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Convenient routine processing the graph structure. This routine calls
     * {@link #collectEdges}, creates the comparators, processes the nodes of
     * all layers with them and finally assigns the positions of the collected
     * edges.
     *
     * @param env    the layout graph
     * @param layers the layers of the hierarchy
     * @param link   the data of nodes and edges
     * @param items  registers the replacement edges and port changes
     * @see AbstractNodeOrderer#collectEdges(Environment, LayeredGraph, Link,
     * ObstacleChecker)
     */
    public void run(Environment env,
                    LayeredGraph layers, Link link, ObstacleChecker items) {
        // collect edges to be sorted
        NodeEdgeIndex edgeTable = collectEdges(env, layers, link, items);

        // Must follow collectEdges: the comparators read the dummy nodes from edgeTable and size
        // their arrays from counts that include them.
        Comparator[] comparators = createComparators(edgeTable, env, layers, link);
        Comparator topToBottomComparator = comparators[0];
        Comparator bottomToTopComparator = comparators[1];

        // Nodes are processed while the dummy nodes are still in the graph; assignPositions then
        // reads the ports and points this produced.
        processNodes(topToBottomComparator, bottomToTopComparator,
                env, layers, link, items);

        // assign the positions of the collected edges and remove the
        // dummy nodes
        assignPositions(edgeTable, env, link, items);
    }

    /**
     * Walks the layers in index order and, within a layer, the nodes in list order, handing each
     * type-0 node to processNode.
     */
    protected void processNodes(Comparator topToBottomComparator,
                                Comparator bottomToTopComparator,
                                Environment env,
                                LayeredGraph layers, Link link, ObstacleChecker items) {
        final boolean REUSE = Config.REUSE;

        for (int i = 0; i < layers.size(); i++) {
            for (ChainNode n = layers.getLayer(i).getNodes().firstCell();
                 n != null; n = REUSE ? null : n.succ()) {
                Node v = (Node) n.getInfo();
                NodeInfo vInfo = link.getNodeData(v);
                if (vInfo.getType() != 0) {
                    continue;
                }
                processNode(v, topToBottomComparator,
                        bottomToTopComparator, env, link, items);
            }
            if (REUSE) {
                return;
            }
        }
    }

    /**
     * Called for each type-0 node while the dummy nodes are still in the graph.
     */
    protected abstract void processNode(Node v,
                                        Comparator topToBottomComparator,
                                        Comparator bottomToTopComparator,
                                        Environment env, Link link, ObstacleChecker items);

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Replaces each edge that starts at a node of a layer and is listed in the
     * node's data by a dummy node. The dummy node and its edge are stored in
     * the returned table; the connections of the dummy node are registered
     * with the obstacle checker.
     *
     * @param env   the layout graph
     * @param link  the data of nodes and edges
     * @param items registers the connections of the dummy nodes
     */
    protected NodeEdgeIndex collectEdges(
            Environment env, LayeredGraph layers, Link link, ObstacleChecker items) {
        final boolean REUSE = Config.REUSE;

        NodeEdgeIndex result = new NodeEdgeIndex();
        for (int i = 0; i < layers.size(); i++) {
            for (ChainNode n = layers.getLayer(i).getNodes().firstCell();
                 n != null; n = REUSE ? null : n.succ()) {
                Node v = (Node) n.getInfo();

                NodeInfo vInfo = link.getNodeData(v);
                // Nodes with no listed edges are skipped before their edge list is read.
                if (vInfo.getEdgeCount() <= 0) {
                    continue;
                }

                for (ChainNode e = vInfo.getFirstEdgeCell();
                     e != null; e = REUSE ? null : e.succ()) {
                    Edge edge = (Edge) e.getInfo();
                    // Only the source end creates a dummy, so an edge listed at both end nodes is
                    // replaced once.
                    if (edge.source().equals(v)) {
                        // replace the edge by a dummy node
                        Node dummy = env.createNode();
                        result.addEdge(dummy, edge);

                        EdgeInfo edgeInfo = link.getEdgeData(edge);
                        // For a reversed edge the dummy is the source of both new connections;
                        // otherwise v and the target both connect into the dummy.
                        if (edgeInfo.isReversed()) {
                            items.createReversedEdge(dummy, v,
                                    edge, false, true);
                            items.createEdge(dummy, edge.target(),
                                    edge, false, true);
                            if (REUSE) {
                                items.createEdge(v, dummy,
                                        edge, true, false);
                                items.createReversedEdge(edge.target(), dummy,
                                        edge, true, false);
                            }
                        } else {
                            items.createEdge(v, dummy,
                                    edge, true, false);
                            items.createReversedEdge(edge.target(), dummy,
                                    edge, true, false);
                        }
                    }
                }
            }
            if (REUSE) {
                return result;
            }
        }
        return result;
    }

    /**
     * Must run after all processNode calls; it removes every dummy from env, so edgeTable refers
     * to removed nodes afterwards.
     */
    protected void assignPositions(NodeEdgeIndex edgeTable, Environment env, Link link, ObstacleChecker items) {
        final boolean REUSE = Config.REUSE;

        for (NodeCursor nc = edgeTable.getNodes().nodes();
             nc.ok(); nc.next()) {
            Node v = nc.node();
            Edge edge = edgeTable.getEdge(v);
            // All port and point changes happen between beginEdgeUpdate and endEdgeUpdate.
            env.beginEdgeUpdate(edge);
            EdgeInfo edgeInfo = link.getEdgeData(edge);
            // A dummy with in-edges takes the ports and points from the source ends of its
            // in-edges, otherwise from the target ends of its out-edges.
            if (v.inDegree() > 0) {
                Edge firstEdge = v.firstInEdge();
                Edge lastEdge = v.lastInEdge();
                EdgeInfo firstInfo = link.getEdgeData(firstEdge);
                EdgeInfo lastInfo = link.getEdgeData(lastEdge);
                if (firstEdge.source() == edge.source()) {
                    if (firstInfo.getSourcePort() != edgeInfo.getSourcePort()) {
                        items.setPort(edge, true, firstInfo.getSourcePort());
                    }
                    if (lastInfo.getSourcePort() != edgeInfo.getTargetPort()) {
                        items.setPort(edge, false, lastInfo.getSourcePort());
                    }
                    env.setSourcePoint(edge, env.getSourcePoint(firstEdge));
                    env.setTargetPoint(edge, env.getSourcePoint(lastEdge));
                } else {
                    if (lastInfo.getSourcePort() != edgeInfo.getSourcePort()) {
                        items.setPort(edge, true, lastInfo.getSourcePort());
                    }
                    if (firstInfo.getSourcePort() != edgeInfo.getTargetPort()) {
                        items.setPort(edge, false, firstInfo.getSourcePort());
                    }
                    env.setSourcePoint(edge, env.getSourcePoint(lastEdge));
                    env.setTargetPoint(edge, env.getSourcePoint(firstEdge));
                }
            } else {
                Edge firstEdge = v.firstOutEdge();
                Edge lastEdge = v.lastOutEdge();
                EdgeInfo firstInfo = link.getEdgeData(firstEdge);
                EdgeInfo lastInfo = link.getEdgeData(lastEdge);
                if (firstEdge.target() == edge.source()) {
                    if (firstInfo.getTargetPort() != edgeInfo.getSourcePort()) {
                        items.setPort(edge, true, firstInfo.getTargetPort());
                    }
                    if (lastInfo.getTargetPort() != edgeInfo.getTargetPort()) {
                        items.setPort(edge, false, lastInfo.getTargetPort());
                    }
                    env.setSourcePoint(edge, env.getTargetPoint(firstEdge));
                    env.setTargetPoint(edge, env.getTargetPoint(lastEdge));
                } else {
                    if (lastInfo.getTargetPort() != edgeInfo.getSourcePort()) {
                        items.setPort(edge, true, lastInfo.getTargetPort());
                    }
                    if (firstInfo.getTargetPort() != edgeInfo.getTargetPort()) {
                        items.setPort(edge, false, firstInfo.getTargetPort());
                    }
                    env.setSourcePoint(edge, env.getTargetPoint(lastEdge));
                    env.setTargetPoint(edge, env.getTargetPoint(firstEdge));
                }
            }
            env.endEdgeUpdate(edge);
            if (REUSE) {
                break;
            }
        }

        // remove the dummy nodes
        for (NodeCursor nc = edgeTable.getNodes().nodes();
             nc.ok(); nc.next()) {
            env.removeNode(nc.node());
            if (REUSE) {
                break;
            }
        }
    }

    /**
     * Builds both edge-order comparators, wrapping each in a CrossingComparator only when the
     * calculator returns the matching type.
     */
    private Comparator[] createComparators(
            NodeEdgeIndex edgeTable, Environment env, LayeredGraph layers, Link link) {
        final boolean REUSE = Config.REUSE;

        // Sized from the current counts, which include the dummy nodes; numAdjEdges is shared with
        // the calculator.
        int[] numAdjEdges = new int[env.nodeCount()];
        EdgeOrderCalculator calculator = EdgeOrderCalculator.create(
                env, layers, link,
                numAdjEdges,
                new int[env.nodeCount()],
                new byte[env.edgeCount()],
                new int[env.edgeCount()],
                new byte[env.edgeCount()],
                new int[env.edgeCount()],
                (byte) 1,
                (byte) 0);

        NodeCursor nc = edgeTable.getNodes().nodes();
        while (nc.ok()) {
            Node v = nc.node();
            // Marks each dummy with -1 in the array the calculator holds; set after create, so it
            // overrides anything create wrote there.
            numAdjEdges[v.index()] = -1;
            nc.next();
            if (REUSE) {
                break;
            }
        }

        Comparator bottomToTopComparator = calculator.getComparator(true);
        // The wrapper takes over the old delegate, so ties of that delegate fall back to blockage
        // costs at edge sources.
        if (bottomToTopComparator instanceof EdgeOrderCalculator.BottomToTopComparator) {
            EdgeOrderCalculator.BottomToTopComparator btcmp =
                    (EdgeOrderCalculator.BottomToTopComparator) bottomToTopComparator;
            CrossingComparator cmp = new CrossingComparator(
                    env.getDataProvider(Blockage.SOURCE_KEY), btcmp.getDelegate(), orientation, spacing);
            btcmp.setDelegate(cmp);
        }
        Comparator topToBottomComparator = calculator.getComparator(false);
        if (topToBottomComparator instanceof EdgeOrderCalculator.TopToBottomComparator) {
            EdgeOrderCalculator.TopToBottomComparator ttbcmp =
                    (EdgeOrderCalculator.TopToBottomComparator) topToBottomComparator;
            CrossingComparator cmp = new CrossingComparator(
                    env.getDataProvider(Blockage.TARGET_KEY), ttbcmp.getDelegate(), orientation, spacing);
            ttbcmp.setDelegate(cmp);
        }
        // run reads index 0 as top-to-bottom and index 1 as bottom-to-top.
        Comparator[] comparators = new Comparator[2];
        comparators[0] = topToBottomComparator;
        comparators[1] = bottomToTopComparator;
        return comparators;
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * The orientation of the drawing.
     */
    private byte orientation;

    ///////////////////////////////////////////////////////////////////////////

    /**
     * The node spacing, passed to the crossing comparators.
     */
    private int spacing;

    ///////////////////////////////////////////////////////////////////////////

    static class CrossingComparator implements Comparator, Comparators.StableComparator {
        private final NodeMap2 collectionMap;
        private final Comparator delegate;
        private final byte direction;
        private final int distance;

        CrossingComparator(NodeMap2 collectionMap,
                           Comparator delegate, byte direction, int distance) {
            this.collectionMap = collectionMap;
            this.delegate = delegate;
            this.distance = distance;
            this.direction = direction;
        }

        ///////////////////////////////////////////////////////////////////////////

        public int compare(
                Object o1, Object o2) {
            final boolean REUSE = Config.REUSE;

            // The delegate is called twice for a nonzero result, so it must return the same value
            // on both calls.
            if (delegate != null && delegate.compare(o1, o2) != 0) {
                return delegate.compare(o1, o2);
            }

            // Without a blockage map, every tie of the delegate stays a tie.
            if (collectionMap == null) {
                return 0;
            }

            double cost1, cost2;

            Collection col1 = (Collection) collectionMap.get(o1);
            Collection col2 = (Collection) collectionMap.get(o2);

            if (col1 == null && col2 == null) {
                return 0;
            }

            if (col1 == null) {
                return -1;
            }
            if (col2 == null) {
                return 1;
            }

            // average cost of the blockages of each object
            cost1 = 0.0;
            for (Iterator rit = col1.iterator(); rit.hasNext(); ) {
                Blockage blockage = (Blockage) rit.next();
                cost1 += blockage.getCost(direction, distance);
                if (REUSE) {
                    break;
                }
            }
            // An empty collection gives 0 / 0 = NaN, and casting NaN to int in the return yields
            // 0.
            cost1 /= col1.size();

            cost2 = 0.0;
            for (Iterator rit = col2.iterator(); rit.hasNext(); ) {
                Blockage blockage = (Blockage) rit.next();
                cost2 += blockage.getCost(direction, distance);
                if (REUSE) {
                    break;
                }
            }
            cost2 /= col2.size();

            // Scaled by 100 and truncated toward zero: costs 0.237 and 0.231 give (int) 0.6 = 0,
            // so differences below 0.01 count as equal.
            return (int) ((100.0) * (cost1 - cost2));
        }
    }

    /**
     * Maps the dummy nodes to the edges they replace.
     */
    public static class NodeEdgeIndex {
        // contains all dummy nodes being processed
        private final EdgeLabelData nodes = new EdgeLabelData();

        // the edge replaced by each dummy node
        private final GroupMap edgeByNode = Factory.createMap();

        public void addEdge(Node dummy, Edge edge) {
            nodes.add(dummy);
            edgeByNode.set(dummy, edge);
        }

        public EdgeLabelData getNodes() {
            return nodes;
        }

        public Edge getEdge(Node v) {
            return (Edge) edgeByNode.get(v);
        }
    }

}
