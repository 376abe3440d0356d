/*
 * Checked serialization failure; extending IOException lets it pass through methods that declare
 * I/O errors.
 */
package app.graphml.serialize;

import java.io.IOException;

public class SerializationException extends IOException {
   public SerializationException(String message) {
      super(message);
   }

   public SerializationException(String message, Throwable cause) {
      super(message, cause);
   }
}
