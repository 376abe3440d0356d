/*
 * Single-callback listener; GraphMLWriter passes the same WriteEvent, with its shared entry list,
 * to every one of them, newest first.
 */
package app.graphml.serialize;

import java.util.EventListener;

public interface WriteListener extends EventListener {
   public void onWrite(WriteEvent evt) throws SerializationException;
}
