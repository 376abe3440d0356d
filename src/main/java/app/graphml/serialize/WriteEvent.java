/*
 * Lets listeners register the output handlers of a document: each register or addHandler call
 * appends an Entry to the list given to the constructor, which is kept without copying, so the
 * caller reads the collected handlers from its own list after firing the event.
 */
package app.graphml.serialize;

import app.graphml.KeyScope;
import java.util.EventObject;
import java.util.List;

/**
 * Collects the output handlers of a document, each with the key scope it writes.
 */
public class WriteEvent extends EventObject {
   private final GraphModel context;
   private final List entries;

   public WriteEvent(Object source, GraphModel context, List entries) {
      super(source);
      this.context = context;
      this.entries = entries;
   }

   public GraphModel getContext() {
      return context;
   }

   public void register(OutputHandler handler, KeyScope scope) {
      // Each Entry holds the scope as its key and the handler as its value.
      entries.add(new Entry(scope, handler));
   }

   public void addHandler(OutputHandler handler, KeyScope scope) {
      register(handler, scope);
   }

   public static class Entry {
      private final Object key;
      private final Object value;

      public Entry(Object key, Object value) {
         this.key = key;
         this.value = value;
      }

      public Object getKey() {
         return key;
      }

      public Object getValue() {
         return value;
      }
   }
}
