package app.graphml.serialize;

import java.util.EventObject;

/**
 * Writer-side element event, fired while the element's start tag is open.
 */
public class ElementEvent extends EventObject {
   private final GraphModel context;

   public ElementEvent(Object source, GraphModel context) {
      super(source);
      this.context = context;
   }

   public GraphModel getContext() {
      return context;
   }
}
