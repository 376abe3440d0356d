package app.graphml.creation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.XmlNodes;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;
import app.util.Converter;
import app.util.ConverterRegistry;
import app.util.Log;
import b.e.b.ClassNameResolver;

/**
 * Utility class for serializing style property maps of certain style implementations
 * into GraphML.
 */
class StylePropertiesSerializer
{
  /**
   * Context key. When enabled, style properties that cannot be read are logged and handled
   * leniently instead of failing deserialization.
   */
  public static final String IGNORE_ERRORS_KEY = "y.io.graphml.graph2d.StylePropertiesSupport.IGNORE_STYLE_PROPERTY_ERRORS";

  /**
   * Prevents instantiation of this class.
   */
  private StylePropertiesSerializer() {
  }

  /**
   * Writes the given style properties into the style properties element of a style.
   * @param properties the style properties to be serialized
   * @param writer the writer to be used for serializing the style properties
   * @param graphModel the model of the graph to be serialized
   * @throws SerializationException if the style properties cannot be serialized
   */
  static void writeStyleProperties(final Set properties, XmlWriter writer, GraphModel graphModel) throws SerializationException {
    // Entries are filtered first so the enclosing element is written only if at least one entry
    // survives. An empty or fully filtered set writes nothing.
    List propertiesVector = new ArrayList();

    // filter certain entries
    for (Iterator iter = properties.iterator(); iter.hasNext();) {
      final Map.Entry entry = (Map.Entry)iter.next();

      // skip the group state style
      if (!"y.view.hierarchy.GroupNodePainter.GROUP_STATE_STYLE".equals(entry.getKey())) {
        propertiesVector.add(entry);
      }
    }

    // if there are any properties left: serialize them
    if (propertiesVector.size() > 0) {
      writer.writeStartElement("StyleProperties", "http://www.yworks.com/xml/graphml");

      for (Iterator iter = propertiesVector.iterator(); iter.hasNext();) {
        writer.writeStartElement("Property", "http://www.yworks.com/xml/graphml");

        final Map.Entry entry = (Map.Entry)iter.next();
        // Keys are cast to String, so a non-String key fails here with a ClassCastException.
        writer.writeNamedValue("name", (String)entry.getKey());

        // A null value writes only the name, with no class or value.
        if (entry.getValue() != null) {
          final Class valueClass = entry.getValue().getClass();
          final Converter converter = findConverter(valueClass);

          if (converter != null) {
            // Loaded lazily on first use and shared by reading and writing. If the class cannot be
            // found, a NoClassDefFoundError is thrown.
            if (resolverClass == null) {
              resolverClass = loadClass("b.e.b.ClassNameResolver");
            }

            //try to get a resolver for the context
            ClassNameResolver resolver = (ClassNameResolver)graphModel.lookup(resolverClass);
            // If the model has no resolver, the raw class name is written.
            final String className = resolver != null ? resolver.resolveName(valueClass.getName(), graphModel) : valueClass.getName();

            // write out the class and the value
            writer.writeNamedValue("class", className);
            writer.writeNamedValue("value", converter.format(entry.getValue(), valueClass));
          } else {
            // no converter: hand the value to the model
            graphModel.serialize(entry.getValue());
          }
        }

        // Closes this Property. The finishElement after the loop closes the enclosing element.
        writer.finishElement();
      }
      writer.finishElement();
    }
  }

  /**
   * Finds the appropriate converter for the value of the given type.
   * @see app.util.Converter
   * @see app.util.ConverterRegistry
   */
  static Converter findConverter(final Class valueClass) {
    return ConverterRegistry.getInstance().getConverter(valueClass);
  }

  /**
   * Creates a <code>Map</code> of style properties from the given node.
   * @param node the node whose <code>Property</code> children hold the style properties
   * @param context the <code>DeserializationContext</code> associated with the current deserialization process
   * @return the <code>Map</code> created with the information from the given node
   * @throws DeserializationException if the style properties cannot be read for some reason
   */
  static Map readStyleProperties(final Node node, final DeserializationContext context) throws DeserializationException {
    Map map = new HashMap();
    NodeList nodeList = node.getChildNodes();
    if (nodeList != null) {
      // Text, comments and elements other than Property are skipped. A node without element
      // children yields an empty map.
      for (int i = 0; i < nodeList.getLength(); i++) {
        final Node child = nodeList.item(i);
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          if ("Property".equals(child.getLocalName())) {
            final NamedNodeMap attrs = child.getAttributes();
            final Node classNode = attrs.getNamedItem("class");
            String className = null;
            // The class attribute is resolved before the name is checked. If the context has no
            // resolver, the class name is used as written.
            if (classNode != null) {
              if (resolverClass == null) {
                resolverClass = loadClass("b.e.b.ClassNameResolver");
              }
              
              // try to get the class resolver from the context
              ClassNameResolver resolver = (ClassNameResolver)context.lookup(resolverClass);
              className = resolver != null ? resolver.resolveName(classNode.getNodeValue(), context) : classNode.getNodeValue();
            }
            final Node nameNode = attrs.getNamedItem("name");
            if (nameNode == null) {
              // a name is always needed
              continue;
            }
            final String name = nameNode.getNodeValue();

            final Node valueNode = attrs.getNamedItem("value");
            String value = valueNode != null ? valueNode.getNodeValue() : null;

            Object val = null;
            // The value is parsed from its string only when both the class and value attributes
            // are present. Otherwise the first content of the child is deserialized.
            if (className != null && value != null) {
              // class and value are given as attributes
              Class valueClass = null;
              try {
                // The class is loaded without running its static initializers, through this
                // class's loader.
                valueClass = Class.forName(className, false, StylePropertiesSerializer.class.getClassLoader());
              }
              catch (ClassNotFoundException ex) {
                final String msg = "Unable to create instance of class " + className + " for style property " + name;
                // With ignore-errors enabled the property is left out of the map. Otherwise the
                // failure is rethrown with its cause.
                if (ColorCodec.isEnabled(context, IGNORE_ERRORS_KEY)) {
                  Log.warn(msg + ", ignoring property");
                  continue;
                } else {
                  throw new DeserializationException(msg, ex);
                }
              }

              final Converter converter = findConverter(valueClass);
              if (converter != null) {
                val = converter.parse(value, valueClass);
              } else {
                final String msg = "No converter for string value of style property" + name;
                if (ColorCodec.isEnabled(context, IGNORE_ERRORS_KEY)) {
                  // the property is kept with a null value
                  Log.warn(msg + ", ignoring property");
                } else {
                  throw new DeserializationException(msg);
                }
              }
            } else {
              // value is stored deep in the xml tree
              try {
                val = context.deserialize(context, XmlNodes.findFirstContent(child), null);
              }
              catch (DeserializationException dex) {
                final String msg = "Unable to deserialize " + name;
                if (ColorCodec.isEnabled(context, IGNORE_ERRORS_KEY)) {
                  Log.warn(msg + ", ignoring property");
                  continue;
                } else {
                  throw new DeserializationException(msg, dex);
                }
              }
            }

            // A repeated name overwrites the earlier entry.
            map.put(name, val);
          }
        }
      }
    }
    return map;
  }
  
  static Class resolverClass = null;

  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch(ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
