package app.io;

import app.draw.Graph;
import app.draw.PortConstraint;
import app.graph.Settings;
import app.graphml.KeyScope;
import app.graphml.deserial.DeserializationListener;
import app.graphml.deserial.Deserializer;
import app.graphml.deserial.NodeCreator;
import app.graphml.deserial.PassThroughCreator;
import app.graphml.serialize.GraphMLWriter;
import app.graphml.serialize.ReadListener;
import app.graphml.serialize.StreamXmlWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.w3c.dom.Element;

/**
 * GraphML I/O handler: configures a Deserializer or a GraphMLWriter through its hooks and runs
 * it. The base reads and writes the topology; subclasses add data handlers in the hooks.
 */
public class PathEntry implements GraphModel {
   private final List deserializers = new ArrayList();
   private final List serializers = new ArrayList();

   /**
    * Installs the value handler of node port locations.
    */
   public PathEntry() {
      PortConstraint.Handler portLocations = new PortConstraint.Handler();
      addDeserializer(portLocations);
      addSerializer(portLocations);
   }

   /**
    * Reads the GraphML document from the stream into the graph.
    */
   public void read(Settings graph, InputStream in) throws IOException {
      Deserializer reader = new Deserializer();
      configureDeserializer(graph, reader);
      reader.deserialize(in, graph, createElementFactory(reader, graph));
   }

   /**
    * Writes the graph as a GraphML document to the stream.
    */
   public void write(Settings graph, OutputStream out) throws IOException {
      GraphMLWriter writer = new GraphMLWriter();
      configureSerializer(graph, writer);
      StreamXmlWriter xml = new StreamXmlWriter(out);
      writer.writeGraph(graph, xml);
      xml.flush();
   }

   /**
    * Replaces the content of the graph with the GraphML file's.
    */
   public void read(Graph graph, URL url) throws IOException {
      while (graph.nodeCount() > 0) {
         graph.removeNode(graph.nodes().node());
      }
      InputStream in = url.openStream();
      try {
         read((Settings)graph, in);
      } finally {
         in.close();
      }
      graph.setSourceUrl(url);
   }

   /**
    * Writes the graph as a GraphML file.
    */
   public void write(Graph graph, String fileName) throws IOException {
      OutputStream out = new FileOutputStream(fileName);
      try {
         write((Settings)graph, out);
      } finally {
         out.close();
      }
      graph.setSourceUrl(new File(fileName).toURI().toURL());
   }

   protected void configureDeserializer(Settings graph, Deserializer reader) {
      configureDeserializationProperties(graph, reader);
      configureReadLookup(graph, reader);
      configureInputHandlers(graph, reader);
      configureDeserializers(graph, reader);
      configureReadEvents(graph, reader);
   }

   /**
    * Hook for reader properties.
    */
   protected void configureDeserializationProperties(Settings graph, Deserializer reader) {
   }

   /**
    * Hook for reader services.
    */
   protected void configureReadLookup(Settings graph, Deserializer reader) {
   }

   /**
    * Hook for the element listeners that offer key handlers.
    */
   protected void configureInputHandlers(Settings graph, Deserializer reader) {
   }

   /**
    * Installs the value deserializers in the order they were added.
    */
   protected void configureDeserializers(Settings graph, Deserializer reader) {
      for (Iterator it = deserializers.iterator(); it.hasNext();) {
         reader.addDeserializationListener((DeserializationListener)it.next());
      }
   }

   /**
    * Hook for parse-event visitors.
    */
   protected void configureReadEvents(Settings graph, Deserializer reader) {
   }

   protected NodeCreator createElementFactory(Deserializer reader, Settings graph) {
      return new PassThroughCreator();
   }

   public void addDeserializer(DeserializationListener listener) {
      deserializers.add(listener);
   }

   protected void configureSerializer(Settings graph, GraphMLWriter writer) {
      configureSerializationProperties(graph, writer);
      configureWriteLookup(graph, writer);
      configureOutputHandlers(graph, writer);
      configureSerializers(graph, writer);
      configureWriteEvents(graph, writer);
   }

   /**
    * Hook for writer attributes.
    */
   protected void configureSerializationProperties(Settings graph, GraphMLWriter writer) {
   }

   /**
    * Hook for writer services, such as a TypeMapper.
    */
   protected void configureWriteLookup(Settings graph, GraphMLWriter writer) {
   }

   /**
    * Hook for the write listeners that register output handlers.
    */
   protected void configureOutputHandlers(Settings graph, GraphMLWriter writer) {
   }

   /**
    * Installs the value serializers in the order they were added.
    */
   protected void configureSerializers(Settings graph, GraphMLWriter writer) {
      for (Iterator it = serializers.iterator(); it.hasNext();) {
         writer.addReadListener((ReadListener)it.next());
      }
   }

   /**
    * Hook for serialization listeners.
    */
   protected void configureWriteEvents(Settings graph, GraphMLWriter writer) {
   }

   public void addSerializer(ReadListener listener) {
      serializers.add(listener);
   }

   /**
    * True when the key is declared for the scope or for all elements (also when "for" is missing).
    */
   public static boolean matchesScope(Element keyDefinition, KeyScope scope) {
      String value = keyDefinition.getAttribute("for");
      return value.length() == 0 || "all".equals(value) || value.equals(scope.getName());
   }
}
