package app.graphml.serialize;

/**
 * Data type of a key.
 */
public final class OutputKeyType {
   /**
    * Structured XML content; no attr.type is written.
    */
   public static final OutputKeyType COMPLEX = new OutputKeyType("complex");

   private final String name;

   private OutputKeyType(String name) {
      this.name = name;
   }

   public String toString() {
      return name;
   }
}
