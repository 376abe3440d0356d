package app.graphml.serialize;

/**
 * Data type of a key.
 */
public final class OutputKeyType {
   /**
    * Structured XML content.
    */
   public static final OutputKeyType COMPLEX = new OutputKeyType();

   private OutputKeyType() {
   }
}
