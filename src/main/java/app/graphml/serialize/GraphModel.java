package app.graphml.serialize;

import app.graph.Settings;
import java.util.Collection;

/**
 * Write context of the GraphML writer, one per element being written.
 */
public interface GraphModel {
   /**
    * The service registered for exactly this class, asking enclosing contexts.
    */
   public Object resolveObject(Class type);

   /**
    * The elements being written, innermost first.
    */
   public Collection getValues();

   public Object getParent();

   public ListenerRegistry getSerializationRegistry();

   public XmlWriter getOptions();

   public Settings getGraph();

   public Object getAttribute(Object key);

   /**
    * Writes one value at the current position.
    */
   public void serialize(Object item) throws SerializationException;

   public void serializeObject(GraphModel context, Object item, Class type) throws SerializationException;

   default Object lookup(Class type) {
      return resolveObject(type);
   }

   default XmlWriter getWriter() {
      return getOptions();
   }

   /**
    * The innermost element being written.
    */
   default Object getCurrentItem() {
      return getValues().iterator().next();
   }
}
