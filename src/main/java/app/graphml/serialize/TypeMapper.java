package app.graphml.serialize;

import app.graph.Edge;
import app.graph.EdgeLabelData;
import app.graph.Node2;
import app.graph.Settings;

/**
 * Every method takes the current GraphModel context first. All but createSource also take the item
 * to work on.
 */
public interface TypeMapper {
   public boolean accepts(GraphModel context, Node2 node);

   public EdgeLabelData createTarget(GraphModel context, Node2 node);

   public Node2 createSource(GraphModel context);

   public Node2 createLabel(GraphModel context, Node2 node);

   public Node2 combine(GraphModel context, Node2 a, Node2 b);

   public EdgeLabelData createStyle(GraphModel context, Settings node);

   public Settings createChild(GraphModel context, Node2 node);

   Node2 createValue(GraphModel context, Edge edge);

   Node2 createBoundValue(GraphModel context, Edge edge);
}
