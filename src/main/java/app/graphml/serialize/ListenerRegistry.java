/*
 * Add and remove hooks for SerializationListeners; writeGraph registers its namespace header
 * writer through one.
 */
package app.graphml.serialize;

public interface ListenerRegistry {
   public void addListener(SerializationListener listener);
   public void removeListener(SerializationListener listener);
}
