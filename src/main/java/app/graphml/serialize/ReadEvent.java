/*
 * Carries one value to the read listeners, together with the GraphModel it belongs to and a type
 * that the three-argument constructor leaves null; getWriter returns that context's XmlWriter, and
 * isDone reports the flag set through setHandled.
 */
package app.graphml.serialize;

import java.util.EventObject;

/**
 * Asks the read listeners to write one value at the current position.
 */
public class ReadEvent extends EventObject {
   private final GraphModel context;
   private final Object value;
   private final Class type;
   /**
    * Starts false, and only setHandled changes it.
    */
   private boolean handled;

   public ReadEvent(Object source, GraphModel context, Object value, Class type) {
      super(source);
      this.context = context;
      this.value = value;
      this.type = type;
   }

   public ReadEvent(Object source, GraphModel context, Object value) {
      this(source, context, value, null);
   }

   public GraphModel getContext() {
      return context;
   }

   public Object getValue() {
      return value;
   }

   public Object getItem() {
      return getValue();
   }

   public Class getType() {
      return type;
   }

   public XmlWriter getWriter() {
      return context.getOptions();
   }

   public void setHandled(boolean handled) {
      this.handled = handled;
   }

   public boolean isDone() {
      return handled;
   }
}
