package app.graphml.creation;

import app.draw.Anchor2;
import app.draw.Graph;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationException;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;
import app.util.Log;

import org.w3c.dom.Node;

public final class FallbackNodeRealizerSerializer extends Flags {

  /**
   * One shared instance; the private constructor keeps others from being made.
   */
  private static final FallbackNodeRealizerSerializer instance = new FallbackNodeRealizerSerializer();

  private FallbackNodeRealizerSerializer() { }

  public static FallbackNodeRealizerSerializer getInstance() {
    return instance;
  }

  /**
   * Returns the string "FallbackNodeRealizer".
   */
  public String getNodeTypeName() {
    return "FallbackNodeRealizer";
  }

  /**
   * Returns the GraphML namespace.
   */
  public String getNamespaceUri() {
    return "http://www.yworks.com/xml/graphml";
  }

  /**
   * Returns <code>null</code> because this serializer is a fall back for unknown
   * realizers.
   */
  public Class getRealizerClass() {
    return null;
  }

  /**
   * Logs the unknown element and reads it with the default implementation.
   */
  public void parseRealizer(Anchor2 realizer, Node node, DeserializationContext context) throws DeserializationException {
    // Namespace and local name are logged before delegating so the unmatched element can be
    // identified in the log.
    Log.log("Using FallbackNodeRealizerSerializer for unknown element "
            + node.getNamespaceURI() + ":" + node.getLocalName());
    super.parseRealizer(realizer, node, context);
  }

  /**
   * Writes the realizer with the default implementation and adds a comment
   * naming the unknown realizer class.
   */
  public void writeRealizer(Anchor2 realizer, XmlWriter xmlWriter, GraphModel objectGraph) throws SerializationException {
    // Default output is written first, so the comment follows the realizer's own content.
    super.writeRealizer(realizer, xmlWriter, objectGraph);
    // The runtime class is named because getRealizerClass gives none to match by.
    String message = "FallbackNodeRealizerSerializer for unknown NodeRealizer " + realizer.getClass();
    xmlWriter.writeComment(message);
    Log.log("Using " + message);
  }

  /**
   * Returns <code>true</code> if the serialization process is set to ignore unknown
   * realizer objects.
   */
  public boolean ignoresUnknownRealizers(Anchor2 realizer, GraphModel graph) {
    // The flag is read from the graph being written, not from this serializer.
    return ColorCodec.isEnabled(graph, "y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS");
  }

  /**
   * Creates a new realizer instance.
   * If the context provides a {@link Graph}, a copy of its default realizer is
   * returned, otherwise the superclass creates the realizer.
   */
  public Anchor2 createRealizer(Node node, DeserializationContext context) throws DeserializationException {
    Object graph = context.getGraph();
    // Any other context object, including null, falls through to the superclass.
    if (graph instanceof Graph) {
      return ((Graph) graph).getDefaultRealizer().createCopy();
    } else {
      return super.createRealizer(node, context);
    }
  }

}
