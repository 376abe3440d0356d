/*
 * Lookups of key metadata for graph items in a GraphModel context: keys for a node, key info and
 * default key info for an edge.
 */
package app.graphml.serialize;

import app.graph.Edge;
import app.graph.Node2;
import app.graphml.KeyInfo;
import java.util.Collection;

public interface Locator {
   public Collection findKeys(Node2 node, GraphModel context);
   public KeyInfo findKeyInfo(Edge node, GraphModel context);
   public KeyInfo findDefaultKeyInfo(Edge edge, GraphModel context);
}
