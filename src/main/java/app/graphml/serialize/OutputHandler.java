package app.graphml.serialize;

import java.util.Collection;

/**
 * Writes one GraphML key: its key definition and a data value per element of its scope.
 */
public interface OutputHandler {
   /**
    * Extra key attributes as NameTriple (name, namespace, value).
    */
   public Collection getKeyAttributes();

   public Collection getDefaultAttributes();

   public boolean isDefaultValue(GraphModel context);

   public void writeValue(GraphModel context) throws SerializationException;

   public void writeKeyContent(GraphModel context) throws SerializationException;
}
