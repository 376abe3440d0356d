/*
 * Writes a graph as GraphML in one pass: write opens the root, emits one key per output handler,
 * then writeGraph descends through nodes, their ports and nested graphs, then edges; the root's
 * own data comes last. The id maps filled on the way are read by later steps, so keys must precede
 * data and a node must precede every edge using it. With a TypeMapper in the context nodes nest by
 * parent and each edge goes to its ends' common ancestor; without one the graph is flat. Listeners
 * hear every element start and end through fire.
 */
package app.graphml.serialize;

import app.graph.Edge;
import app.graph.EdgeIterator;
import app.graph.EdgeLabelData;
import app.graph.Node2;
import app.graph.Settings;
import app.graphml.KeyScope;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Emits a GraphML document: the keys of the output handlers, then the graph with its nodes,
 * nested graphs and edges, each with its data. Serialization listeners are told about every
 * element while its start tag is open.
 */
public class GraphWriter {
   static final String GRAPHML_NAMESPACE = "http://graphml.graphdrawing.org/xmlns";

   /**
    * Event kinds for fire; each selects one listener callback, and END_DATA, having no case of its
    * own, reaches the switch's default arm.
    */
   private static final int ROOT = 0;
   private static final int BEGIN_GRAPH = 1;
   private static final int END_GRAPH = 2;
   private static final int BEGIN_NODE = 3;
   private static final int END_NODE = 4;
   private static final int BEGIN_EDGE = 5;
   private static final int END_EDGE = 6;
   private static final int BEGIN_DATA = 7;
   private static final int END_DATA = 8;
   private static final int BEGIN_PORT = 9;
   private static final int END_PORT = 10;

   private final Map handlersByScope;
   /**
    * Output handler to its key id, filled by writeKeys and read by writeData for each data
    * element's key attribute.
    */
   private final Map keyIds = new HashMap();
   /**
    * Node to its written id; the map size gives the next number, so ids run n0, n1, ... in writing
    * order across all graph levels.
    */
   private final Map nodeIds = new HashMap();
   private final Set writtenEdges = new HashSet();
   /**
    * Common-ancestor node to the edges written in that node's nested graph; filled only when a
    * TypeMapper exists.
    */
   private final Map edgesByOwner = new HashMap();
   /**
    * Port to its name, used for the sourceport and targetport attributes of edges.
    */
   private final Map portNames = new HashMap();
   private XmlWriter writer;
   private TypeMapper mapper;
   private int edgeCount;

   /**
    * @param handlersByScope KeyScope to the collection of its output handlers
    */
   public GraphWriter(Map handlersByScope) {
      this.handlersByScope = handlersByScope;
   }

   public void write(GraphModel context) throws SerializationException {
      // Every write method below uses these fields; mapper is null when the context has no
      // TypeMapper, which turns nesting off.
      writer = context.getOptions();
      mapper = (TypeMapper)context.lookup(TypeMapper.class);
      writer.beginDocument();
      writer.getNamespaceRegistry().addNamespace("", GRAPHML_NAMESPACE);
      writer.writeStartElement(null, "graphml", GRAPHML_NAMESPACE);
      // Fired while the graphml start tag is still open, before any child element is written.
      fire(ROOT, context);
      // writeData looks up the ids assigned here, so keys must go out before any data element.
      writeKeys(context);

      Settings graph = context.getGraph();
      if (mapper != null) {
         // each edge goes into the graph of the innermost common ancestor of its ends
         for (EdgeIterator it = graph.edges(); it.ok(); it.next()) {
            Edge edge = it.edge();
            // Example: an edge between two children of node A has owner A, so it is written inside
            // A's nested graph, not at the top level.
            Node2 owner = mapper.getCommonAncestor(context, mapper.getSource(context, edge), mapper.getTarget(context, edge));
            List edges = (List)edgesByOwner.get(owner);
            if (edges == null) {
               edgesByOwner.put(owner, edges = new ArrayList());
            }
            edges.add(edge);
         }
      }
      // The top-level graph gets id G and no owner; passing null nodes makes writeGraph choose the
      // top-level nodes itself.
      writeGraph(context, "G", null, null);
      // after the graph, so that the graphml data holds what writing the graph registered (shared
      // resources); the reader reads it before the graph
      writeData(context, KeyScope.GRAPHML);

      writer.writeEndElement();
      writer.endDocument();
      writer.flush();
   }

   private void writeKeys(GraphModel context) throws SerializationException {
      for (Iterator scopes = KeyScope.getAll().iterator(); scopes.hasNext();) {
         KeyScope scope = (KeyScope)scopes.next();
         for (Iterator it = handlers(scope).iterator(); it.hasNext();) {
            OutputHandler handler = (OutputHandler)it.next();
            // Ids follow the handler count: the first handler in KeyScope.getAll order is d0, the
            // next d1, and so on across scopes.
            String id = "d" + keyIds.size();
            keyIds.put(handler, id);
            Collection attributes = handler.getKeyAttributes();
            // A handler attribute named for with no namespace replaces the scope name; the second
            // loop skips it so for is written once.
            String forValue = scope.getName();
            for (Iterator at = attributes.iterator(); at.hasNext();) {
               NameTriple attribute = (NameTriple)at.next();
               if ("for".equals(attribute.getName()) && attribute.getNamespace() == null) {
                  forValue = attribute.getValue();
               }
            }
            writer.writeStartElement(null, "key", GRAPHML_NAMESPACE);
            writer.writeAttribute("id", id);
            writer.writeAttribute("for", forValue);
            for (Iterator at = attributes.iterator(); at.hasNext();) {
               NameTriple attribute = (NameTriple)at.next();
               if (!("for".equals(attribute.getName()) && attribute.getNamespace() == null)) {
                  writer.writeRaw(attribute);
               }
            }
            Collection defaults = handler.getDefaultAttributes();
            // Without default attributes the key content goes straight into key; with them it is
            // wrapped in a default element carrying those attributes.
            if (defaults.isEmpty()) {
               handler.writeKeyContent(context);
            } else {
               writer.writeStartElement(null, "default", GRAPHML_NAMESPACE);
               for (Iterator at = defaults.iterator(); at.hasNext();) {
                  writer.writeRaw((NameTriple)at.next());
               }
               handler.writeKeyContent(context);
               writer.writeEndElement();
            }
            writer.writeEndElement();
         }
      }
   }

   /**
    * Writes a graph element. owner is the node holding a nested graph, null for the top level;
    * nodes are the nodes of a nested graph (the top level asks the mapper or takes all nodes).
    */
   private void writeGraph(GraphModel parent, String id, Node2 owner, Collection nodes) throws SerializationException {
      Settings graph = parent.getGraph();
      SerializationContext context = new SerializationContext(parent, graph);
      context.put(SerializationKeys.CURRENT_KEY_SCOPE, KeyScope.GRAPH);
      writer.writeStartElement(null, "graph", GRAPHML_NAMESPACE);
      writer.writeAttribute("id", id);
      // Every graph is declared directed, so DocumentReader reads an edge without its own directed
      // attribute as directed.
      writer.writeAttribute("edgedefault", "directed");
      fire(BEGIN_GRAPH, context);
      writeData(context, KeyScope.GRAPH);

      if (nodes == null) {
         nodes = new ArrayList();
         if (mapper == null) {
            nodes.addAll(new EdgeLabelData(graph.nodes()));
         } else {
            Node2 root = mapper.getRoot(context);
            for (Iterator it = mapper.getNodes(context, graph).iterator(); it.hasNext();) {
               Node2 node = (Node2)it.next();
               // Only children of the mapper's root belong to the top level; the others are
               // written inside their parent's nested graph.
               if (mapper.getParent(context, node) == root) {
                  nodes.add(node);
               }
            }
         }
      }
      for (Iterator it = nodes.iterator(); it.hasNext();) {
         writeNode(context, (Node2)it.next());
      }

      if (owner != null) {
         List edges = (List)edgesByOwner.get(owner);
         if (edges != null) {
            for (Iterator it = edges.iterator(); it.hasNext();) {
               writeEdge(context, (Edge)it.next());
            }
         }
      } else {
         // the top level takes every edge that no nested graph took
         for (EdgeIterator it = graph.edges(); it.ok(); it.next()) {
            if (!writtenEdges.contains(it.edge())) {
               writeEdge(context, it.edge());
            }
         }
      }
      fire(END_GRAPH, context);
      writer.writeEndElement();
   }

   private void writeNode(GraphModel parent, Node2 node) throws SerializationException {
      String id = "n" + nodeIds.size();
      nodeIds.put(node, id);
      SerializationContext context = new SerializationContext(parent, node);
      context.put(SerializationKeys.CURRENT_KEY_SCOPE, KeyScope.NODE);
      writer.writeStartElement(null, "node", GRAPHML_NAMESPACE);
      writer.writeAttribute("id", id);
      fire(BEGIN_NODE, context);
      writeData(context, KeyScope.NODE);
      writePorts(context, node);
      if (mapper != null) {
         EdgeLabelData children = mapper.getChildren(context, node);
         // A nested graph is written when the node has children or its own inner graph; its id is
         // the node id plus a colon, so node n2 holds graph n2:.
         if (!children.isEmpty() || mapper.getInnerGraph(context, node) != context.getGraph()) {
            writeGraph(context, id + ":", node, children);
         }
      }
      fire(END_NODE, context);
      writer.writeEndElement();
   }

   /**
    * The node ports of a diagram graph's node, named p0, p1 ... per node, each with its data.
    */
   private void writePorts(GraphModel parent, Node2 node) throws SerializationException {
      if (!(parent.getGraph() instanceof app.draw.Graph)) {
         return;
      }
      app.draw.Anchor2 realizer = ((app.draw.Graph)parent.getGraph()).getAnchor(node);
      for (int i = 0; realizer != null && i < realizer.portCount(); i++) {
         app.draw.Port port = realizer.getPort(i);
         // Names restart at p0 for each node, so they are unique only per node; DocumentReader
         // likewise finds a port by node id and name together.
         portNames.put(port, "p" + i);
         SerializationContext context = new SerializationContext(parent, port);
         context.put(SerializationKeys.CURRENT_KEY_SCOPE, KeyScope.PORT);
         writer.writeStartElement(null, "port", GRAPHML_NAMESPACE);
         writer.writeAttribute("name", "p" + i);
         fire(BEGIN_PORT, context);
         writeData(context, KeyScope.PORT);
         fire(END_PORT, context);
         writer.writeEndElement();
      }
   }

   private void writeEdge(GraphModel parent, Edge edge) throws SerializationException {
      // Recorded before anything else so the top-level pass in writeGraph skips an edge already
      // written in a nested graph.
      writtenEdges.add(edge);
      String source = (String)nodeIds.get(edge.source());
      String target = (String)nodeIds.get(edge.target());
      // An end lacks an id when that node was not written before this edge, for example one not
      // chosen for any graph level.
      if (source == null || target == null) {
         throw new SerializationException("An end of edge " + edge + " is not written as a node");
      }
      SerializationContext context = new SerializationContext(parent, edge);
      context.put(SerializationKeys.CURRENT_KEY_SCOPE, KeyScope.EDGE);
      writer.writeStartElement(null, "edge", GRAPHML_NAMESPACE);
      writer.writeAttribute("id", "e" + edgeCount++);
      writer.writeAttribute("source", source);
      writer.writeAttribute("target", target);
      if (context.getGraph() instanceof app.draw.Graph) {
         app.draw.Connector realizer = ((app.draw.Graph)context.getGraph()).routeOf(edge);
         writer.writeAttribute("sourceport", (String)portNames.get(app.draw.Port.sourcePort(realizer)));
         writer.writeAttribute("targetport", (String)portNames.get(app.draw.Port.targetPort(realizer)));
      }
      fire(BEGIN_EDGE, context);
      writeData(context, KeyScope.EDGE);
      fire(END_EDGE, context);
      writer.writeEndElement();
   }

   /**
    * Writes a data element for each handler of the scope (and of ALL, below the root) unless the
    * handler reports the default value.
    */
   private void writeData(GraphModel context, KeyScope scope) throws SerializationException {
      // Copied so that adding the ALL handlers leaves the collection stored in handlersByScope
      // unchanged.
      List list = new ArrayList(handlers(scope));
      // The root takes only its own handlers; every other scope also gets the handlers registered
      // under ALL.
      if (scope != KeyScope.GRAPHML) {
         list.addAll(handlers(KeyScope.ALL));
      }
      for (Iterator it = list.iterator(); it.hasNext();) {
         OutputHandler handler = (OutputHandler)it.next();
         // A handler at its default writes nothing, not even an empty data element.
         if (handler.isDefaultValue(context)) {
            continue;
         }
         writer.writeStartElement(null, "data", GRAPHML_NAMESPACE);
         writer.writeAttribute("key", (String)keyIds.get(handler));
         fire(BEGIN_DATA, context);
         handler.writeValue(context);
         fire(END_DATA, context);
         writer.writeEndElement();
      }
   }

   private Collection handlers(KeyScope scope) {
      Collection handlers = (Collection)handlersByScope.get(scope);
      return handlers != null ? handlers : new ArrayList();
   }

   private void fire(int kind, GraphModel context) throws SerializationException {
      ElementEvent event = new ElementEvent(this, context);
      // The registry must be a DefaultRegistry; its snapshot lists its own listeners before the
      // parent's, and a listener added during a callback waits for the next event.
      List listeners = ((DefaultRegistry)context.getSerializationRegistry()).snapshot();
      for (Iterator it = listeners.iterator(); it.hasNext();) {
         SerializationListener listener = (SerializationListener)it.next();
         switch (kind) {
            case ROOT: listener.writeRootAttributes(event); break;
            case BEGIN_GRAPH: listener.beginGraph(event); break;
            case END_GRAPH: listener.endGraph(event); break;
            case BEGIN_NODE: listener.beginNode(event); break;
            case END_NODE: listener.endNode(event); break;
            case BEGIN_EDGE: listener.beginEdge(event); break;
            case END_EDGE: listener.endEdge(event); break;
            case BEGIN_DATA: listener.beginData(event); break;
            case BEGIN_PORT: listener.beginPort(event); break;
            case END_PORT: listener.endPort(event); break;
            // END_DATA and any other unmatched kind end up here.
            default: listener.endData(event); break;
         }
      }
   }
}
