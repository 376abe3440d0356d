/*
 * Serializes group node realizers for GraphML. On top of the generic node format it extends, it
 * writes and reads a State element holding the autoResize and closed flags and the closed size,
 * plus Insets and BorderInsets elements handled by ColorCodec. getRealizerClass resolves the
 * realizer class by name on first use and keeps it in a static field. Writing calls the superclass
 * first, so the group elements follow the generic node content. Parsing likewise lets the
 * superclass read the element before scanning its children.
 */
package app.graphml.creation;

import app.draw.Anchor2;
import b.j.a.GenericGroupNodeRealizer;
import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationException;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GenericGroupNodeSerializer extends GenericNodeSerializer {

  /**
   * Cached result of the class lookup; null until getRealizerClass first runs.
   */
  static Class groupClass;

  public String getNodeTypeName() {
    return "GenericGroupNode";
  }

  public Class getRealizerClass() {
    return groupClass != null ? groupClass : (groupClass = loadClass(
            "b.j.a.GenericGroupNodeRealizer"));
  }

  public void writeRealizer(Anchor2 realizer, XmlWriter xmlWriter, GraphModel objectGraph) throws SerializationException {
    super.writeRealizer(realizer, xmlWriter, objectGraph);
    GenericGroupNodeRealizer groupNode = (GenericGroupNodeRealizer) realizer;
    xmlWriter.writeStartElement("State", "http://www.yworks.com/xml/graphml")
            .attribute("autoResize", groupNode.isAutoResize())
            .attribute("closed", groupNode.isClosed());
    // Decides whether the stored closed size is written; for an open group it always is, since its
    // current width and height are its open size.
    boolean writeStoredSize = true;
    if (groupNode.isClosed()) {
      // a closed group's current size is its closed size
      xmlWriter.attribute("closedHeight", groupNode.getHeight())
              .attribute("closedWidth", groupNode.getWidth());
      writeStoredSize = Flags.active;
    }
    if (writeStoredSize) {
      xmlWriter.attribute("closedHeight", groupNode.getClosedHeight())
              .attribute("closedWidth", groupNode.getClosedWidth());
    }
    xmlWriter.writeEndElement();
    // Insets and BorderInsets are sibling elements written after State is closed, not inside it.
    ColorCodec.writeInsets(xmlWriter, "Insets", groupNode.getInsets());
    ColorCodec.writeInsets(xmlWriter, "BorderInsets", groupNode.getBorderInsets());
  }

  public void parseRealizer(Anchor2 realizer, Node node, DeserializationContext context) throws DeserializationException {
    boolean active = Flags.active;
    super.parseRealizer(realizer, node, context);
    GenericGroupNodeRealizer groupNode = (GenericGroupNodeRealizer) realizer;
    NodeList children = node.getChildNodes();
    // Only element children in the GraphML namespace are read; State, Insets and BorderInsets may
    // come in any order, and text, comments and other elements are skipped.
    for (int i = 0; i < children.getLength(); ++i) {
      Node n = children.item(i);
      n.getAttributes();
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        String nsURI = n.getNamespaceURI();
        if ("http://www.yworks.com/xml/graphml".equals(nsURI)) {
          String localName = n.getLocalName();
          if ("State".equals(localName)) {
            NamedNodeMap attrMap = n.getAttributes();
            // An absent attribute leaves the realizer's current value unchanged; Boolean.valueOf
            // yields true only for "true" in any letter case, so "yes" reads as false.
            Node attr = attrMap.getNamedItem("autoResize");
            if (attr != null) {
              String value = attr.getNodeValue();
              groupNode.setAutoResize(Boolean.valueOf(value).booleanValue());
            }
            attr = attrMap.getNamedItem("closedHeight");
            if (attr != null) {
              String value = attr.getNodeValue();
              // Double.parseDouble throws NumberFormatException on malformed text such as "12px",
              // and that exception leaves this method as is, not as a DeserializationException.
              groupNode.setClosedHeight(Double.parseDouble(value));
            }
            attr = attrMap.getNamedItem("closedWidth");
            if (attr != null) {
              String value = attr.getNodeValue();
              groupNode.setClosedWidth(Double.parseDouble(value));
            }
            attr = attrMap.getNamedItem("closed");
            if (attr != null) {
              String value = attr.getNodeValue();
              groupNode.setClosed(Boolean.valueOf(value).booleanValue());
            }
          }
          if ("Insets".equals(localName)) {
            groupNode.setInsets(ColorCodec.readInsets(n));
          }
          if ("BorderInsets".equals(localName)) {
            groupNode.setBorderInsets(ColorCodec.readInsets(n));
          }
        }
      }
      if (active) {
        break;
      }
    }
  }

  /**
   * Resolves a class by name and turns a missing class into NoClassDefFoundError, an unchecked
   * Error, so callers need no throws clause.
   */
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
