/*
 * Output handler that reads one value from the innermost element being written and passes it to
 * the subclass writer; it declares no key attributes or defaults, writes no key content and never
 * reports a default value, so GraphWriter writes a data element for it on every element in scope.
 */
package app.graphml.serialize;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Output handler whose data value is extracted from the current element and written by the
 * subclass.
 */
public abstract class DataSerializer implements OutputHandler {
   public DataSerializer() {
   }

   public Collection getKeyAttributes() {
      return new ArrayList();
   }

   protected abstract Object extractValue(GraphModel context, Object item) throws SerializationException;

   protected abstract void writeValue(GraphModel context, Object value) throws SerializationException;

   public void writeValue(GraphModel context) throws SerializationException {
      writeValue(context, extractValue(context, context.getCurrentItem()));
   }

   public Collection getDefaultAttributes() {
      return new ArrayList();
   }

   public boolean isDefaultValue(GraphModel context) {
      return false;
   }

   public void writeKeyContent(GraphModel context) throws SerializationException {
   }
}
