/*
 * Namespace prefix and URI bookkeeping for output; the header writer feeds it the top-level
 * namespaces through addNamespace(prefix, uri).
 */
package app.graphml.serialize;

public interface NamespaceRegistry {
   public String resolvePrefix(String namespace);
   public String getPrefixForUri(String namespace);
   public void addNamespace(String prefix, String uri);
   public void addSchemaLocation(String ns, String location);
   public void beginNamespaces();
   public void endNamespaces();
}
