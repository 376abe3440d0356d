/*
 * A serialization step tagged with a Phase, exposing its nodes and edges and offering
 * canSerialize, serialize and finish on a GraphModel context.
 */
package app.graphml.serialize;

import java.util.Collection;

public interface SerializerStage {
   Phase getPhase();

   Collection getNodes();

   Collection getEdges();

   boolean canSerialize(GraphModel context) throws SerializationException;

   void serialize(GraphModel context) throws SerializationException;

   void finish(GraphModel context) throws SerializationException;
}
