/*
 * Central writer that holds two listener chains and writes a graph through them. Write listeners
 * contribute keyed entries, and read listeners turn single objects into output. An attribute map
 * serves as global options, and a class-keyed service registry backs the context's object lookup.
 * writeGraph builds a context around the graph and XmlWriter, sets the current key scope to
 * TOPOLOGY and registers a root-attribute writer. It then gathers the listeners' values grouped by
 * KeyScope and hands them to a GraphWriter. An object is serialized by offering it to the read
 * listeners, newest first, until one marks the event done.
 */
package app.graphml.serialize;

import app.graph.Settings;
import app.graphml.KeyScope;
import app.graphml.ObjectStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GraphMLWriter {
   /**
    * Both lists are filled at index 0, so iteration runs from the newest listener to the oldest.
    */
   private List readListeners = new LinkedList();
   private List writeListeners = new LinkedList();
   /**
    * Make initReading and initWriting run once, on the first add of each kind, before that
    * listener is stored.
    */
   private boolean readInitialized;
   private boolean writeInitialized;

   /**
    * Options read by contexts through getAttribute, such as the keys "WriteSchemaLocations",
    * "ToplevelNamespaces" and "SchemaLocations" used by the header writer below.
    */
   private final Map attributes = new HashMap();
   private final ObjectStore typeRegistry = new ObjectStore();

   private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

   private ListenerRegistry serializationRegistry = new DefaultRegistry();

   public void addWriteListener(WriteListener listener) {
      if (!writeInitialized) {
         writeInitialized = true;
         initWriting();
      }
      writeListeners.add(0, listener);

   }

   public void removeWriteListener(WriteListener listener) {
      if (writeListeners != null) {
         writeListeners.remove(listener);
      }
   }

   /**
    * Every registered write listener gets the same event, newest first.
    */
   protected void notifyWriteListeners(WriteEvent event) throws SerializationException {
      if (writeListeners != null) {
         // Iterates over a copy so a listener may add or remove listeners during notification
         // without breaking the loop.
         Iterator it = new ArrayList(writeListeners).iterator();
         while (it.hasNext()) {
            ((WriteListener)it.next()).onWrite(event);
         }
      }
   }

   public void addReadListener(ReadListener listener) {
      if (!readInitialized) {
         readInitialized = true;
         initReading();
      }
      readListeners.add(0, listener);
   }

   public void removeReadListener(ReadListener listener) {
      if (readListeners != null) {
         readListeners.remove(listener);
      }
   }

   /**
    * Unlike the write side, notification stops at the first listener that marks the event done.
    * With listeners A (newest) and B, if A finishes it, B is never called.
    */
   protected void notifyReadListeners(ReadEvent event) throws SerializationException {
      if (readListeners != null) {
         Iterator it = new ArrayList(readListeners).iterator();
         while (!event.isDone() && it.hasNext()) {
            ((ReadListener)it.next()).onRead(event);
            if (event.isDone()) {
               break;
            }
         }
      }
   }

   protected void initReading() {
      // no op
   }

   protected void initWriting() {
      // no op
   }

   /**
    * Every write listener appends to one shared entries list, and the values are then grouped by
    * their key scope in entry order.
    */
   protected Map collectValues(GraphModel context) throws SerializationException {
      List entries = new LinkedList();
      notifyWriteListeners(new WriteEvent(this, context, entries));

      Map res = new HashMap();
      // every key scope gets a collection, even if no entry belongs to it
      for (Iterator it = KeyScope.getAll().iterator(); it.hasNext();) {
         res.put((it.next()), new LinkedList());
      }

      // Each entry's key must be one of the KeyScope.getAll() scopes, because its list is only
      // looked up here, not created.
      for (Iterator it = entries.iterator(); it.hasNext();) {
         WriteEvent.Entry entry = (WriteEvent.Entry)it.next();
         ((Collection)res.get(entry.getKey())).add(entry.getValue());
      }
      return res;
   }

   /**
    * Throws WriteException when no read listener completes the event, which includes the case
    * where none is registered.
    */
   protected void serializeObject(GraphModel ctx, Object obj, Class clazz) throws SerializationException {
      ReadEvent evt = new ReadEvent(this, ctx, obj, clazz);
      notifyReadListeners(evt);
      if (!evt.isDone()) {
         throw new WriteException("Unable to serialize " + obj);
      }
   }

   public void putAttribute(Object key, Object value) {
      attributes.put(key, value);
   }

   public void removeAttribute(Object key) {
      attributes.remove(key);
   }

   public Object getAttribute(Object key) {
      return attributes.get(key);
   }

   public void registerType(Class clazz, Object service) {
      typeRegistry.put(clazz, service);
   }

   public void unregisterType(Class clazz) {
      typeRegistry.remove(clazz);
   }

   /**
    * Backs ContextImpl.resolveObject for every class except DefaultRegistry.
    */
   protected Object lookupType(Class clazz) {
      return typeRegistry.get(clazz);
   }

   /**
    * Protected hook so a subclass can supply another GraphModel; the default is an inner
    * ContextImpl bound to this writer.
    */
   protected GraphModel createContext(Settings graph, XmlWriter writer) {
      ContextImpl context = new ContextImpl(writer);
      context.setGraph(graph);
      return context;
   }

   /**
    * The order matters: the key scope is set before collectValues runs the write listeners, and
    * the header writer is registered before GraphWriter starts writing.
    */
   public void writeGraph(Settings graph, XmlWriter writer) throws SerializationException {
      GraphModel ctx = createContext(graph, writer);

      SerializationContext context = new SerializationContext(ctx);
      context.put(SerializationKeys.CURRENT_KEY_SCOPE, KeyScope.TOPOLOGY);
      context.getSerializationRegistry().addListener(new NamespaceHeaderWriter());

      new GraphWriter(collectValues(context)).write(context);
   }

   /**
    * Top-level context for one writeGraph call. It reads attributes, the serialization registry
    * and registered services from the enclosing writer, and it routes serialize calls back to the
    * writer's read-listener chain.
    */
   private class ContextImpl implements GraphModel {
      private Settings graph;
      private Collection values;
      private XmlWriter writer;

      public ContextImpl(XmlWriter writer) {
         // values is a one-element collection holding null, and getParent returns null.
         values = new ArrayList(1);
         this.writer = writer;
         values.add(null);
      }

      /**
       * A request for DefaultRegistry.class yields the writer's serializationRegistry; any other
       * class goes to the type registry.
       */
      public Object resolveObject(Class clazz) {
         if (clazz == DefaultRegistry.class)
         {
            return serializationRegistry;
         }
         return lookupType(clazz);
      }

      public Collection getValues() {
         return values;
      }

      public Object getParent() {
         return null;
      }

      public ListenerRegistry getSerializationRegistry() {
         return serializationRegistry;
      }

      public XmlWriter getOptions() {
         return writer;
      }

      public Settings getGraph() {
         return graph;
      }

      void setGraph(Settings graph) {
         this.graph = graph;
      }

      public Object getAttribute(Object key) {
         return GraphMLWriter.this.getAttribute(key);
      }

      /**
       * Passes no class, so the read listeners see only the object itself.
       */
      public void serialize(Object item) throws SerializationException {
         serializeObject(this, item, null);
      }

   	public void serializeObject(GraphModel ctx, Object obj, Class clazz) throws SerializationException {
         GraphMLWriter.this.serializeObject(ctx, obj, clazz);
      }

   }

   /**
    * Only the root-attribute hook is overridden: namespace declarations are added first, then the
    * schema location.
    */
   private static class NamespaceHeaderWriter extends SerializationAdapter {

      private void writeNamespaces(ElementEvent event) {
         // Read through the context, which here delegates to the writer's attribute map; each
         // entry's key is used as a prefix and its value as a URI, both via toString.
         Map namespaces = (Map)event.getContext().getAttribute("ToplevelNamespaces");
         NamespaceRegistry registry = event.getContext().getOptions().getNamespaceRegistry();
         if (namespaces != null) {
            for (Iterator it = namespaces.entrySet().iterator(); it.hasNext();) {
               Map.Entry entry = (Map.Entry)it.next();
               registry.addNamespace(entry.getKey().toString(), entry.getValue().toString());
            }
         }
      }

      private void writeSchemaLocations(ElementEvent event)  {
         Map schemaLocations = (Map)event.getContext().getAttribute("SchemaLocations");
         // Skipped unless the attribute is Boolean true and the map has at least one entry.
         if (!GraphMLWriter.isEnabled(event.getContext(), "WriteSchemaLocations") || schemaLocations == null || schemaLocations.size() <= 0) {
            return;
         }
         StringBuffer buf = new StringBuffer();
         // Joins pairs with single spaces, e.g. {ns1→a.xsd, ns2→b.xsd} gives "ns1 a.xsd ns2
         // b.xsd", in the map's iteration order.
         for(Iterator iter = schemaLocations.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry)iter.next();
            buf.append(entry.getKey()).append(" ").append(entry.getValue());
            if(iter.hasNext()) {
               buf.append(" ");
            }
         }
         // Written as xsi:schemaLocation in the XML Schema instance namespace.
         event.getContext().getOptions().writeQualifiedAttribute(XSI_NAMESPACE, "xsi", "schemaLocation", buf.toString());
      }

      public void writeRootAttributes(ElementEvent event) {
         writeNamespaces(event);
         writeSchemaLocations(event);
      }

   }

   public ListenerRegistry getSerializationRegistry() {
      return serializationRegistry;
   }

   /**
    * Only a Boolean true enables the option; a missing key or a value such as the string "true"
    * gives false.
    */
   public static boolean isEnabled(GraphModel context, Object key) {
      Object val = context.getAttribute(key);
      if (val != null && (val instanceof Boolean)) {
         return ((Boolean)val).booleanValue();
      }
      return false;
   }

   /**
    * Adds the listener as addWriteListener does.
    */
   public void addOutputHandlerProvider(WriteListener listener) {
      addWriteListener(listener);
   }

   /**
    * Adds the listener as addReadListener does: the newest serializer is asked first.
    */
   public void addSerializer(ReadListener listener) {
      addReadListener(listener);
   }

}
