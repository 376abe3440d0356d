/*
 * Presents a Grouping of a graph as the TypeMapper used when writing, answering hierarchy queries
 * by delegating to the grouping. accepts rejects group nodes, and GraphMLSerializer's
 * GroupFolderSerializer uses that rejection to tag them. Sources and targets come directly from
 * edges, and the inner graph for any node is the model's whole graph.
 */
package graphml.handlers;

import app.graphml.serialize.GraphModel;
import app.graphml.serialize.TypeMapper;
import b.f.grouping.Grouping;
import app.graph.Edge;
import app.graph.EdgeLabelData;
import app.graph.Node2;
import app.graph.Settings;

public class GraphElementProvider implements TypeMapper {
    public GraphElementProvider(Grouping grouping) {
        this.grouping = grouping;
    }

    public boolean accepts(GraphModel model, Node2 node) {
        return !this.grouping.isGroupNode(node);
    }

    /**
     * Wraps the grouping's child collection for node in a new EdgeLabelData on each call.
     */
    public EdgeLabelData getChildren(GraphModel model, Node2 node) {
        return new EdgeLabelData(this.grouping.getChildren(node));
    }

    /**
     * No root node is reported; null is returned whatever the model.
     */
    public Node2 getRoot(GraphModel model) {
        return null;
    }

    public Node2 getParent(GraphModel model, Node2 node) {
        return this.grouping.getParent(node);
    }

    public Node2 getCommonAncestor(GraphModel model, Node2 first, Node2 second) {
        return this.grouping.getCommonAncestor(first, second);
    }

    public EdgeLabelData getNodes(GraphModel model, Settings owner) {
        // With fewer than three containers in the model, the list holds all nodes of owner.
        // Otherwise it is empty.
        return model.getValues().size() < 3 ? new EdgeLabelData(owner.nodes()) : new EdgeLabelData();
    }

    /**
     * Ignores node and returns the model's graph, so every node reports the same graph.
     */
    public Settings getInnerGraph(GraphModel model, Node2 node) {
        return model.getGraph();
    }

    public Node2 getSource(GraphModel model, Edge edge) {
        return edge.source();
    }

    public Node2 getTarget(GraphModel model, Edge edge) {
        return edge.target();
    }

    public static GraphElementProvider forGraph(Settings owner) {
        // Returns null for non-grouping graphs, which makes configureWriteLookup skip the registration.
        return Grouping.isGroupingGraph(owner)
                ? new GraphElementProvider(new Grouping(owner))
                : null;
    }

    /**
     * Set once by the constructor and used by every hierarchy query.
     */
    private final Grouping grouping;
}
