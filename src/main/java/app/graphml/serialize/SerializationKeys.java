/*
 * String keys for serialization context properties; writeGraph sets CURRENT_KEY_SCOPE to
 * KeyScope.TOPOLOGY before collecting values.
 */
package app.graphml.serialize;

public interface SerializationKeys {
   public static final String CURRENT_KEY_SCOPE =
      "y.io.graphml.output.SerializationProperties.CURRENT_KEY_SCOPE";

   public static final String IGNORE_UNKNOWN_REALIZERS =
      "y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS";
}
