/*
 * Declares index-based access to lane, layer and port entries, coordinates, sizes and indices,
 * plus the edge and node lists and edge removal.
 */
package app.layout;

import app.graph.ChainNode;
import app.graph.Edge;
import app.graph.EdgeAction;

interface SequenceLayoutAccess {
    LayerEntry getLaneInfo(int index);

    LayerEntry getLayerInfo(int index);

    LayerEntry getPortInfo(int index);

    double getX(int index);

    double getY(int index);

    double getSize(int index);

    int getIndex(int index);

    EdgeAction getEdgeList();

    void removeEdge(Edge edge);

    ChainNode getNodeList();
}
