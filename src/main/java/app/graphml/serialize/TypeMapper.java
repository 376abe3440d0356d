package app.graphml.serialize;

import app.graph.Edge;
import app.graph.EdgeLabelData;
import app.graph.Node2;
import app.graph.Settings;

/**
 * Every method takes the current GraphModel context first. All but getRoot also take the item
 * to work on.
 */
public interface TypeMapper {
   public boolean accepts(GraphModel context, Node2 node);

   public EdgeLabelData getChildren(GraphModel context, Node2 node);

   public Node2 getRoot(GraphModel context);

   public Node2 getParent(GraphModel context, Node2 node);

   public Node2 getCommonAncestor(GraphModel context, Node2 a, Node2 b);

   public EdgeLabelData getNodes(GraphModel context, Settings graph);

   public Settings getInnerGraph(GraphModel context, Node2 node);

   Node2 getSource(GraphModel context, Edge edge);

   Node2 getTarget(GraphModel context, Edge edge);
}
