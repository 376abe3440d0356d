/*
 * Single-callback listener that GraphMLWriter offers a ReadEvent, newest listener first, until one
 * marks the event done.
 */
package app.graphml.serialize;

import java.util.EventListener;

public interface ReadListener extends EventListener {
   public void onRead(ReadEvent evt) throws SerializationException;
}
