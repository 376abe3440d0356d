package app.graphml.serialize;

import app.graph.Settings;
import app.graphml.ObjectStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Child write context: local attributes, services and listeners over a parent context.
 */
public class SerializationContext implements GraphModel {
   private final GraphModel parent;
   private final Collection values;
   private final Map attributes = new HashMap();
   private final ObjectStore services = new ObjectStore();
   private final DefaultRegistry registry;

   /**
    * Same current element as the parent.
    */
   public SerializationContext(GraphModel parent) {
      this.parent = parent;
      this.values = parent.getValues();
      this.registry = new DefaultRegistry(parent.getSerializationRegistry());
   }

   /**
    * The given element becomes the current one, in front of the parent's.
    */
   public SerializationContext(GraphModel parent, Object current) {
      this.parent = parent;
      this.values = new ArrayList(parent.getValues().size() + 1);
      values.add(current);
      values.addAll(parent.getValues());
      this.registry = new DefaultRegistry(parent.getSerializationRegistry());
   }

   public void put(Object key, Object value) {
      attributes.put(key, value);
   }

   public void register(Class type, Object service) {
      services.put(type, service);
   }

   public Object resolveObject(Class type) {
      Object service = services.get(type);
      return service != null ? service : parent.resolveObject(type);
   }

   public Collection getValues() {
      return values;
   }

   public Object getParent() {
      return parent;
   }

   /**
    * Own registry layered over the parent's, so a listener added here dies with this context.
    */
   public ListenerRegistry getSerializationRegistry() {
      return registry;
   }

   public XmlWriter getOptions() {
      return parent.getOptions();
   }

   public Settings getGraph() {
      return parent.getGraph();
   }

   public Object getAttribute(Object key) {
      Object value = attributes.get(key);
      return value != null ? value : parent.getAttribute(key);
   }

   public void serialize(Object item) throws SerializationException {
      parent.serializeObject(this, item, null);
   }

   public void serializeObject(GraphModel context, Object item, Class type) throws SerializationException {
      parent.serializeObject(context, item, type);
   }
}
