package app.graphml.deserial;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlNodes {

  /**
   * Matches strings that are empty or consist only of whitespace.
   */
  private final static Pattern blankPattern = Pattern.compile("^\\s*$");

  private XmlNodes() {
  }

  /**
   * Find the first child element of the node with the specific localName and
   * namespace.
   */
  public static Node findChild(
    final Node parent,
    final String localName,
    final String namespace) {
    // Only direct children are searched, never deeper descendants. A null namespace matches only
    // elements with no namespace and is not a wildcard. The localName must not be null when the
    // parent has children.
    final NodeList children = parent.getChildNodes();
    for (int i = 0; i < children.getLength(); ++i) {
      final Node child = children.item(i);
      final String ns = child.getNamespaceURI();
      if (child.getNodeType() == Node.ELEMENT_NODE
        && localName.equals(child.getLocalName())
        && (namespace == null ? ns == null : namespace.equals(ns))) {
        return child;
      }
    }

    return null;
  }

  /**
   * Find all child elements of the node with the specific local name and namespace.
   */
  public static Collection findChildren(
    final Node parent,
    final String localName,
    final String namespace) {
    // Uses the same matching rules as findChild. Matches keep document order, and the result is
    // empty, never null, when nothing matches.
    final NodeList children = parent.getChildNodes();
    final Collection c = new LinkedList();
    for (int i = 0; i < children.getLength(); ++i) {
      final Node child = children.item(i);
      final String ns = child.getNamespaceURI();
      if (child.getNodeType() == Node.ELEMENT_NODE
        && localName.equals(child.getLocalName())
        && (namespace == null ? ns == null : namespace.equals(ns))) {
        c.add(child);
      }
    }

    return c;
  }

  /**
   * Scans the children of the start node until the first non-blank node is found;
   */
  public static Node findFirstContent(final Node parent) {
    // Text of only whitespace is skipped, so "\n  " is passed over while " x " is returned.
    // Returns null when the children are only comments, processing instructions and blank text.
    final NodeList children = parent.getChildNodes();
    for (int i = 0; i < children.getLength(); ++i) {
      final Node child = children.item(i);

      // skip comments and processing instructions
      if (child.getNodeType() == Node.COMMENT_NODE
        || child.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
        continue;
      }

      // anything that is not text is content
      if (child.getNodeType() != Node.TEXT_NODE) {
        return child;
      }

      // text counts only if it is not blank (e.g. a linebreak)
      final String text = child.getNodeValue();
      if (!blankPattern.matcher(text).matches()) {
        return child;
      }
    }
    // not found.
    return null;
  }
}
