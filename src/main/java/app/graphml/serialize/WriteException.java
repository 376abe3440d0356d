package app.graphml.serialize;

/**
 * No listener could serialize a value.
 */
public class WriteException extends SerializationException {
   public WriteException(String message) {
      super(message);
   }
}
