package app.graphml.serialize;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Ordered serialization listeners, optionally layered over a parent registry.
 */
public class DefaultRegistry implements ListenerRegistry {
   private final List listeners = new LinkedList();
   private final ListenerRegistry parent;

   public DefaultRegistry() {
      this(null);
   }

   public DefaultRegistry(ListenerRegistry parent) {
      this.parent = parent;
   }

   public void addListener(SerializationListener listener) {
      listeners.add(listener);
   }

   public void removeListener(SerializationListener listener) {
      listeners.remove(listener);
   }

   /**
    * A copy of the own listeners followed by the parent's.
    */
   public List snapshot() {
      List list = new ArrayList(listeners);
      if (parent instanceof DefaultRegistry) {
         list.addAll(((DefaultRegistry)parent).snapshot());
      }
      return list;
   }
}
