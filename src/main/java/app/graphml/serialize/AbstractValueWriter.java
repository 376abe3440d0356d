/*
 * Writes an event's value only when it is an instance of the class the subclass names for the
 * current context, and then marks the event handled; any other value leaves the event as it was.
 */
package app.graphml.serialize;

/**
 * Read listener that writes the values of one class.
 */
public abstract class AbstractValueWriter implements ReadListener {
   protected abstract Class getValueType(GraphModel context);

   public abstract void writeValue(Object value, XmlWriter writer, GraphModel context) throws SerializationException;

   public void onRead(ReadEvent event) throws SerializationException {
      GraphModel context = event.getContext();
      if (getValueType(context).isInstance(event.getValue())) {
         writeValue(event.getValue(), event.getWriter(), context);
         event.setHandled(true);
      }
   }
}
