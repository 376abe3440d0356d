/*
 * Receives each CollectionEvent that Deserializer.deserializeCollection dispatches.
 */
package app.graphml.deserial;

import java.util.EventListener;

public interface ElementListener extends EventListener {
  void onElement(CollectionEvent event)
      throws DeserializationException;
}
