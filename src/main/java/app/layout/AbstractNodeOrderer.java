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
            Environment plc, LayeredGraph layers, Link dp, ObstacleChecker dw);

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Convenient routine processing the graph structure. This routine calls
     * {@link #collectEdges}, creates the comparators, processes the nodes of
     * all layers with them and finally assigns the positions of the collected
     * edges.
     *
     * @param plc    the layout graph
     * @param layers the layers of the hierarchy
     * @param dp     the data of nodes and edges
     * @param dw     registers the replacement edges and port changes
     * @see AbstractNodeOrderer#collectEdges(Environment, LayeredGraph, Link,
     * ObstacleChecker)
     */
    public void run(Environment plc,
                    LayeredGraph layers, Link dp, ObstacleChecker dw) {
        // collect edges to be sorted
        NodeEdgeIndex edgeTable = collectEdges(plc, layers, dp, dw);

        // Must follow collectEdges: the comparators read the dummy nodes from edgeTable and size
        // their arrays from counts that include them.
        Comparator[] cc = createComparators(edgeTable, plc, layers, dp);
        Comparator topToBottomComparator = cc[0];
        Comparator bottomToTopComparator = cc[1];

        // Nodes are processed while the dummy nodes are still in the graph; assignPositions then
        // reads the ports and points this produced.
        processNodes(topToBottomComparator, bottomToTopComparator,
                plc, layers, dp, dw);

        // assign the positions of the collected edges and remove the
        // dummy nodes
        assignPositions(edgeTable, plc, dp, dw);
    }

    /**
     * Walks the layers in index order and, within a layer, the nodes in list order, handing each
     * type-0 node to processNode.
     */
    protected void processNodes(Comparator topToBottomComparator,
                                Comparator bottomToTopComparator,
                                Environment plc,
                                LayeredGraph layers, Link dp, ObstacleChecker dw) {
        final boolean REUSE = Config.REUSE;

        for (int i = 0; i < layers.size(); i++) {
            for (ChainNode n = layers.getLayer(i).getNodes().firstCell();
                 n != null; n = REUSE ? null : n.succ()) {
                Node v = (Node) n.getInfo();
                NodeInfo dpkeyV = dp.getNodeData(v);
                if (dpkeyV.getType() != 0) {
                    continue;
                }
                processNode(v, topToBottomComparator,
                        bottomToTopComparator, plc, dp, dw);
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
                                        Environment plc, Link dp, ObstacleChecker dw);

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Replaces each edge that starts at a node of a layer and is listed in the
     * node's data by a dummy node. The dummy node and its edge are stored in
     * the returned table; the connections of the dummy node are registered
     * with the obstacle checker.
     *
     * @param plc the layout graph
     * @param dp  the data of nodes and edges
     * @param dw  registers the connections of the dummy nodes
     */
    protected NodeEdgeIndex collectEdges(
            Environment plc, LayeredGraph layers, Link dp, ObstacleChecker dw) {
        final boolean REUSE = Config.REUSE;

        NodeEdgeIndex result = new NodeEdgeIndex();
        for (int i = 0; i < layers.size(); i++) {
            for (ChainNode n = layers.getLayer(i).getNodes().firstCell();
                 n != null; n = REUSE ? null : n.succ()) {
                Node v = (Node) n.getInfo();

                NodeInfo dpkey = dp.getNodeData(v);
                // Nodes with no listed edges are skipped before their edge list is read.
                if (dpkey.getEdgeCount() <= 0) {
                    continue;
                }

                for (ChainNode e = dpkey.getFirstEdgeCell();
                     e != null; e = REUSE ? null : e.succ()) {
                    Edge edge = (Edge) e.getInfo();
                    // Only the source end creates a dummy, so an edge listed at both end nodes is
                    // replaced once.
                    boolean fromV = edge.source().equals(v);
                    if (fromV) {
                        // replace the edge by a dummy node
                        Node dummy = plc.createNode();
                        result.addEdge(dummy, edge);

                        EdgeInfo dpkey2 = dp.getEdgeData(edge);
                        // For a reversed edge the dummy is the source of both new connections;
                        // otherwise v and the target both connect into the dummy.
                        if (dpkey2.isReversed()) {
                            dw.createReversedEdge(dummy, v,
                                    edge, false, true);
                            dw.createEdge(dummy, edge.target(),
                                    edge, false, true);
                            if (REUSE) {
                                dw.createEdge(v, dummy,
                                        edge, true, false);
                                dw.createReversedEdge(edge.target(), dummy,
                                        edge, true, false);
                            }
                        } else {
                            dw.createEdge(v, dummy,
                                    edge, true, false);
                            dw.createReversedEdge(edge.target(), dummy,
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
     * Must run after all processNode calls; it removes every dummy from plc, so edgeTable refers
     * to removed nodes afterwards.
     */
    protected void assignPositions(NodeEdgeIndex edgeTable, Environment plc, Link dp, ObstacleChecker dw) {
        final boolean REUSE = Config.REUSE;

        for (NodeCursor nc = edgeTable.getNodes().nodes();
             nc.ok(); nc.next()) {
            Node v = nc.node();
            Edge edge = edgeTable.getEdge(v);
            // All port and point changes happen between beginEdgeUpdate and endEdgeUpdate.
            plc.beginEdgeUpdate(edge);
            EdgeInfo dpedge = dp.getEdgeData(edge);
            // A dummy with in-edges takes the ports and points from the source ends of its
            // in-edges, otherwise from the target ends of its out-edges.
            if (v.inDegree() > 0) {
                Edge firstEdge = v.firstInEdge();
                Edge lastEdge = v.lastInEdge();
                EdgeInfo dpkey2 = dp.getEdgeData(firstEdge);
                EdgeInfo dpkey3 = dp.getEdgeData(lastEdge);
                if (firstEdge.source() == edge.source()) {
                    if (dpkey2.getSourcePort() != dpedge.getSourcePort()) {
                        dw.setPort(edge, true, dpkey2.getSourcePort());
                    }
                    if (dpkey3.getSourcePort() != dpedge.getTargetPort()) {
                        dw.setPort(edge, false, dpkey3.getSourcePort());
                    }
                    plc.setSourcePoint(edge, plc.getSourcePoint(firstEdge));
                    plc.setTargetPoint(edge, plc.getSourcePoint(lastEdge));
                } else {
                    if (dpkey3.getSourcePort() != dpedge.getSourcePort()) {
                        dw.setPort(edge, true, dpkey3.getSourcePort());
                    }
                    if (dpkey2.getSourcePort() != dpedge.getTargetPort()) {
                        dw.setPort(edge, false, dpkey2.getSourcePort());
                    }
                    plc.setSourcePoint(edge, plc.getSourcePoint(lastEdge));
                    plc.setTargetPoint(edge, plc.getSourcePoint(firstEdge));
                }
            } else {
                Edge firstEdge = v.firstOutEdge();
                Edge lastEdge = v.lastOutEdge();
                EdgeInfo dpkey2 = dp.getEdgeData(firstEdge);
                EdgeInfo dpkey3 = dp.getEdgeData(lastEdge);
                if (firstEdge.target() == edge.source()) {
                    if (dpkey2.getTargetPort() != dpedge.getSourcePort()) {
                        dw.setPort(edge, true, dpkey2.getTargetPort());
                    }
                    if (dpkey3.getTargetPort() != dpedge.getTargetPort()) {
                        dw.setPort(edge, false, dpkey3.getTargetPort());
                    }
                    plc.setSourcePoint(edge, plc.getTargetPoint(firstEdge));
                    plc.setTargetPoint(edge, plc.getTargetPoint(lastEdge));
                } else {
                    if (dpkey3.getTargetPort() != dpedge.getSourcePort()) {
                        dw.setPort(edge, true, dpkey3.getTargetPort());
                    }
                    if (dpkey2.getTargetPort() != dpedge.getTargetPort()) {
                        dw.setPort(edge, false, dpkey2.getTargetPort());
                    }
                    plc.setSourcePoint(edge, plc.getTargetPoint(lastEdge));
                    plc.setTargetPoint(edge, plc.getTargetPoint(firstEdge));
                }
            }
            plc.endEdgeUpdate(edge);
            if (REUSE) {
                break;
            }
        }

        // remove the dummy nodes
        for (NodeCursor nc = edgeTable.getNodes().nodes();
             nc.ok(); nc.next()) {
            plc.removeNode(nc.node());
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
            NodeEdgeIndex edgeTable, Environment plc, LayeredGraph layers, Link dp) {
        final boolean REUSE = Config.REUSE;

        // Sized from the current counts, which include the dummy nodes; numAdjEdges is shared with
        // the calculator.
        int[] numAdjEdges = new int[plc.nodeCount()];
        EdgeOrderCalculator tempCalc = EdgeOrderCalculator.create(
                plc, layers, dp,
                numAdjEdges,
                new int[plc.nodeCount()],
                new byte[plc.edgeCount()],
                new int[plc.edgeCount()],
                new byte[plc.edgeCount()],
                new int[plc.edgeCount()],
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

        Comparator bottomToTopComparator = tempCalc.getComparator(true);
        // The wrapper takes over the old delegate, so ties of that delegate fall back to blockage
        // costs at edge sources.
        if (bottomToTopComparator instanceof EdgeOrderCalculator.BottomToTopComparator) {
            EdgeOrderCalculator.BottomToTopComparator btcmp =
                    (EdgeOrderCalculator.BottomToTopComparator) bottomToTopComparator;
            CrossingComparator cmp = new CrossingComparator(
                    plc.getDataProvider(Blockage.SOURCE_KEY), btcmp.getDelegate(), orientation, spacing);
            btcmp.setDelegate(cmp);
        }
        Comparator topToBottomComparator = tempCalc.getComparator(false);
        if (topToBottomComparator instanceof EdgeOrderCalculator.TopToBottomComparator) {
            EdgeOrderCalculator.TopToBottomComparator ttbcmp =
                    (EdgeOrderCalculator.TopToBottomComparator) topToBottomComparator;
            CrossingComparator cmp = new CrossingComparator(
                    plc.getDataProvider(Blockage.TARGET_KEY), ttbcmp.getDelegate(), orientation, spacing);
            ttbcmp.setDelegate(cmp);
        }
        // run reads index 0 as top-to-bottom and index 1 as bottom-to-top.
        Comparator[] cc = new Comparator[2];
        cc[0] = topToBottomComparator;
        cc[1] = bottomToTopComparator;
        return cc;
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
                Blockage bc = (Blockage) rit.next();
                cost1 += bc.getCost(direction, distance);
                if (REUSE) {
                    break;
                }
            }
            // An empty collection gives 0 / 0 = NaN, and casting NaN to int in the return yields
            // 0.
            cost1 /= col1.size();

            cost2 = 0.0;
            for (Iterator rit = col2.iterator(); rit.hasNext(); ) {
                Blockage bc = (Blockage) rit.next();
                cost2 += bc.getCost(direction, distance);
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
