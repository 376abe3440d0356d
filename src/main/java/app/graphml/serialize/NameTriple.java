package app.graphml.serialize;

/**
 * Immutable attribute: name, namespace and value, any of which may be null.
 */
public class NameTriple {
   private String name;
   private String namespace;
   private String value;

   public NameTriple(String name, String namespace, String value) {
      this.name = name;
      this.namespace = namespace;
      this.value = value;
   }

   public String getName() {
      return name;
   }

   public String getNamespace() {
      return namespace;
   }

   public String getValue() {
      return value;
   }
}
