/*
 * Reads and writes generic node realizers in GraphML. Writing adds a configuration attribute to
 * the realizer element, then emits user data followed by style properties, delegating to NodeKeys
 * and StylePropertiesSerializer. Parsing lets the superclass read the element and applies the
 * configuration name. When the realizer rejects that name, it falls back to an
 * UnknownConfigurationHandler from the context. It then clears the style properties unless the
 * context asks to keep them, and reads the userdata and StyleProperties children. One user data
 * converter serves both directions, so overriding getUserDataConverter changes reading and writing
 * together.
 */
package app.graphml.creation;

import app.draw.Anchor2;
import app.draw.GenericNodeRealizer;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationException;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;
import app.util.Converter;
import app.util.ConverterRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GenericNodeSerializer extends Flags {

  // context property; if set, the realizer's style properties are not cleared before reading
  static final Object keepDefaultStyleKey = "y.io.graphml.graph2d.GenericNodeRealizerSerializer.KEEP_DEFAULT_STYLE_PROPERTIES";

  /**
   * The realizer and handler classes are looked up by name on first use and cached in these static
   * fields.
   */
  static Class realizerClass;
  static Class configurationHandlerClass;

  public String getNodeTypeName() {
    return "GenericNode";
  }

  public String getNamespaceUri() {
    return "http://www.yworks.com/xml/graphml";
  }

  public Class getRealizerClass() {
    return realizerClass != null ? realizerClass : (realizerClass = loadClass(
            "app.draw.GenericNodeRealizer"));
  }

  public void writeAttributes(Anchor2 realizer, XmlWriter xmlWriter, GraphModel objectGraph) {
    super.writeAttributes(realizer, xmlWriter, objectGraph);
    GenericNodeRealizer typedRealizer = (GenericNodeRealizer) realizer;
    xmlWriter.writeAttribute(
            "configuration",
            typedRealizer.getConfiguration());
  }

  public void writeRealizer(Anchor2 realizer, XmlWriter xmlWriter, GraphModel objectGraph) throws SerializationException {
    super.writeRealizer(realizer, xmlWriter, objectGraph);
    GenericNodeRealizer typedRealizer = (GenericNodeRealizer) realizer;
    // User data is written before style properties, so in the output the user data element comes
    // first.
    writeUserData(typedRealizer, xmlWriter, objectGraph);
    writeStyleProperties(typedRealizer, xmlWriter, objectGraph);
  }

  /**
   * Writes the realizer's user data, through NodeKeys and the user data converter.
   */
  protected void writeUserData(GenericNodeRealizer realizer, XmlWriter xmlWriter, GraphModel objectGraph) throws SerializationException {
    NodeKeys.write(
            realizer.getUserData(),
            objectGraph,
            xmlWriter, getUserDataConverter());
  }

  /**
   * Writes the realizer's style properties.
   */
  protected void writeStyleProperties(GenericNodeRealizer realizer, XmlWriter xmlWriter, GraphModel objectGraph) throws SerializationException {

    StylePropertiesSerializer.writeStyleProperties(
            realizer.getStyleProperties(), xmlWriter,
            objectGraph);
  }

  /**
   * Hook for subclasses; whatever it returns is used by both writeUserData and readUserData.
   */
  protected Converter getUserDataConverter() {
    return ConverterRegistry.getDefault();
  }

  public void parseRealizer(Anchor2 realizer, Node node, DeserializationContext context) throws DeserializationException {
    boolean active = Flags.active;
    GenericNodeRealizer typedRealizer = (GenericNodeRealizer) realizer;
    super.parseRealizer(realizer, node, context);
    Node configurationNode = node.getAttributes().getNamedItem("configuration");
    if (configurationNode != null) {
      try {
        typedRealizer.setConfiguration(configurationNode.getNodeValue());
      } catch (IllegalArgumentException e) {
        // unknown configuration: let a reader registered in the context handle it
        Class handlerClass = configurationHandlerClass == null ? (configurationHandlerClass = GenericNodeSerializer.loadClass("app.graphml.creation.GenericNodeSerializer$UnknownConfigurationHandler")) : configurationHandlerClass;
        // The context is asked for an object registered under the handler interface's class; null
        // means none is registered.
        UnknownConfigurationHandler handler = (UnknownConfigurationHandler) context.lookup(handlerClass);
        if (handler != null) {
          handler.readConfiguration(node, typedRealizer, context);
        }
        // Without a handler, the rejected name is reported as a DeserializationException that
        // keeps the IllegalArgumentException as its cause.
        if (handler == null || active) {
          throw new DeserializationException("Unknown configuration " + configurationNode.getNodeValue(), e);
        }
      }
    }
    // By default, style properties the realizer already holds are removed before the file's
    // StyleProperties children are read; enabling keepDefaultStyleKey in the context keeps them.
    if (!ColorCodec.isEnabled(context, keepDefaultStyleKey)) {
      removeStyleProperties(typedRealizer);
    }
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); ++i) {
      Node n = children.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        String localName = n.getLocalName();
        // "userdata" is matched ignoring case, "StyleProperties" exactly.
        if ("userdata".equals(localName.toLowerCase())) {
          readUserData(typedRealizer, n, context);
        }
        if ("StyleProperties".equals(localName)) {
          readStyleProperties(typedRealizer, n, context);
        }
      }
      if (active) {
        break;
      }
    }
  }

  private void removeStyleProperties(GenericNodeRealizer typedRealizer) {
    boolean active = Flags.active;
    Set set = typedRealizer.getStyleProperties();
    if (!set.isEmpty()) {
      // Iterates over an ArrayList copy, so the loop does not depend on how the realizer's own set
      // reacts to removeStyleProperty.
      Iterator it = new ArrayList(set).iterator();
      while (it.hasNext()) {
        // Each element is treated as a Map.Entry whose key is the property name; a non-String key
        // throws ClassCastException.
        Map.Entry entry = (Map.Entry) it.next();
        typedRealizer.removeStyleProperty(
                (String) entry.getKey());
        if (active) {
          break;
        }
      }
    }
  }

  /**
   * Reads a configuration that the realizer does not know itself.
   */
  public interface UnknownConfigurationHandler {

    void readConfiguration(Node configElement, GenericNodeRealizer realizer, DeserializationContext context);
  }

  protected void readStyleProperties(GenericNodeRealizer realizer, Node styleNode, DeserializationContext context) throws DeserializationException {
    boolean active = Flags.active;
    Map valueMap = StylePropertiesSerializer.readStyleProperties(
            styleNode, context);

    // Each name and value pair produced by StylePropertiesSerializer is set on the realizer in the
    // map's iteration order.
    for (Iterator iterator = valueMap.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry entry = (Map.Entry) iterator.next();
      realizer.setStyleProperty(
              (String) entry.getKey(),
              entry.getValue());
      if (active) {
        break;
      }
    }
  }

  protected void readUserData(GenericNodeRealizer realizer, Node node, DeserializationContext context) throws DeserializationException {
    Object userData = NodeKeys.read(node, context, getUserDataConverter());
    // A null result from NodeKeys.read leaves the realizer's existing user data in place rather
    // than clearing it.
    if (userData != null) {
      realizer.setUserData(userData);
    }
  }

  static Class loadClass(String className) {
    Class clz;
    try {
      clz = Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
    return clz;
  }
}
