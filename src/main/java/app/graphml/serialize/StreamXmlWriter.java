/*
 * Builds a complete XML document in memory and hands it to a character stream. A start tag stays
 * open in tag until text, a child or an end closes it, so attributes must come first. The root
 * start tag is held apart in rootTag, everything below it collects in body, and open tracks the
 * element stack for names and indentation. The nested Namespaces registry gathers every prefix
 * binding, and endDocument joins declaration, root tag, declarations and body. Calls run
 * beginDocument, then elements and content, then endDocument, then flush.
 */
package app.graphml.serialize;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * XmlWriter over a character stream. The content below the root element is kept until
 * endDocument, so that every namespace declared while writing lands on the root start tag; flush
 * then writes the finished document.
 */
public class StreamXmlWriter implements XmlWriter {
   private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

   private final Writer out;
   private Namespaces namespaces;
   private StringBuilder body;
   /** Open elements, innermost first: qualified name and whether a child element was written. */
   private LinkedList open;
   /** The start tag that still takes attributes, or null. */
   private StringBuilder tag;
   private String rootName;
   /**
    * Root start tag without its closing bracket, so endDocument can still append the namespace
    * declarations to it.
    */
   private StringBuilder rootTag;
   private boolean rootEmpty;
   /**
    * Text waiting for flush: the XML declaration after beginDocument, the whole document after
    * endDocument, and null once flush has written it.
    */
   private String document;

   public StreamXmlWriter(Writer out) {
      this.out = out;
      beginDocument();
      // Drops the declaration that beginDocument set, so output from a fresh writer starts at the
      // root tag unless beginDocument is called again.
      document = null;
   }

   public StreamXmlWriter(OutputStream out) {
      this(new OutputStreamWriter(out, StandardCharsets.UTF_8));
   }

   public NamespaceRegistry getNamespaceRegistry() {
      return namespaces;
   }

   /**
    * Writes the document finished by endDocument, then flushes the stream.
    */
   public void flush() throws SerializationException {
      try {
         // Writing and then clearing document means a repeated flush writes nothing twice; a flush
         // before endDocument writes only the pending declaration, which endDocument then no
         // longer repeats.
         if (document != null) {
            out.write(document);
            document = null;
         }
         out.flush();
      } catch (IOException e) {
         throw new SerializationException("Cannot write the document: " + e.getMessage(), e);
      }
   }

   public XmlWriter beginDocument() {
      namespaces = new Namespaces();
      body = new StringBuilder();
      open = new LinkedList();
      tag = null;
      rootName = null;
      rootTag = null;
      rootEmpty = false;
      document = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
      return this;
   }

   public void endDocument() {
      // Closes what the caller left open; the root's end tag is not written here but below,
      // together with its declarations.
      while (!open.isEmpty()) {
         writeEndElement();
      }
      // Example: root graphml started with prefix "" and a namespace, holding one empty child key,
      // ends as the declaration, <graphml xmlns="...">, a new line with two spaces and <key/>,
      // then </graphml> on its own line.
      StringBuilder doc = new StringBuilder(document != null ? document : "");
      if (rootTag != null) {
         doc.append(rootTag);
         namespaces.appendDeclarations(doc);
         if (rootEmpty) {
            doc.append("/>");
         } else {
            doc.append('>').append(body).append("\n</").append(rootName).append('>');
         }
         doc.append('\n');
      }
      document = doc.toString();
      // Clearing body and rootTag means a repeated endDocument adds nothing to document.
      body = new StringBuilder();
      rootTag = null;
   }

   public XmlWriter writeStartElement(String prefix, String localName, String namespace) {
      closeStartTag();
      if (prefix == null) {
         // With no prefix and no namespace the name stays unqualified; with a namespace the bound
         // prefix is used, or a generated ns1, ns2 and so on is declared.
         prefix = namespace == null ? "" : namespaces.resolvePrefix(namespace);
      } else if (namespace != null && namespaces.getPrefixForUri(namespace) == null) {
         // A given prefix is declared only when its namespace has no binding yet.
         namespaces.addNamespace(prefix, namespace);
      } else if (namespace != null) {
         // the namespace is bound already: its prefix is the one declared
         prefix = namespaces.getPrefixForUri(namespace);
      }
      String name = prefix.length() == 0 ? localName : prefix + ":" + localName;
      // The first element becomes the root: its tag never enters body, and its name is kept for
      // the closing tag that endDocument writes.
      if (open.isEmpty()) {
         rootName = name;
      } else {
         Object[] parent = (Object[])open.getFirst();
         // Marking the parent puts its end tag on its own indented line; the indent is two spaces
         // per open ancestor.
         parent[1] = Boolean.TRUE;
         body.append('\n').append(indent(open.size()));
      }
      open.addFirst(new Object[] {name, Boolean.FALSE});
      tag = new StringBuilder("<").append(name);
      return this;
   }

   public XmlWriter writeEndElement() {
      // Popping an empty stack throws NoSuchElementException, so every end needs a matching start.
      Object[] element = (Object[])open.removeFirst();
      // A still-open tag means the element got no content: a nested element self-closes, while the
      // root is flagged empty for endDocument.
      if (tag != null) {
         if (open.isEmpty()) {
            rootTag = tag;
            rootEmpty = true;
         } else {
            body.append(tag).append("/>");
         }
         tag = null;
      } else if (!open.isEmpty()) {
         if (((Boolean)element[1]).booleanValue()) {
            body.append('\n').append(indent(open.size()));
         }
         body.append("</").append(element[0]).append('>');
      }
      return this;
   }

   public XmlWriter finishElement() {
      return writeEndElement();
   }

   public XmlWriter writeAttribute(String namespace, String localName, String value) {
      if (namespace == null) {
         return writeAttribute(localName, value);
      }
      return writeAttribute(namespaces.resolvePrefix(namespace) + ":" + localName, value);
   }

   public XmlWriter writeAttribute(String localName, String value) {
      if (value == null) {
         return this;
      }
      // Attributes are accepted only while the start tag is open, before any text, child or end of
      // the element.
      if (tag == null) {
         throw new IllegalStateException("No open start tag for attribute " + localName);
      }
      // Example: the value a<b"c is written as a&lt;b&quot;c inside double quotes.
      tag.append(' ').append(localName).append("=\"").append(escape(value, true)).append('"');
      return this;
   }

   public XmlWriter writeQualifiedAttribute(String namespace, String prefix, String localName, String value) {
      if (namespaces.getPrefixForUri(namespace) == null) {
         namespaces.addNamespace(prefix, namespace);
      }
      return writeAttribute(prefix + ":" + localName, value);
   }

   public XmlWriter writeNamedValue(String name, String value) {
      return writeAttribute(name, value);
   }

   public XmlWriter writeRaw(NameTriple attribute) {
      return writeAttribute(attribute.getNamespace(), attribute.getName(), attribute.getValue());
   }

   public XmlWriter writeDoubleAttribute(String name, double value) {
      return writeAttribute(name, Double.toString(value));
   }

   public XmlWriter writeLongAttribute(String name, long value) {
      return writeAttribute(name, Long.toString(value));
   }

   public XmlWriter writeBooleanAttribute(String name, boolean value) {
      return writeAttribute(name, value ? "true" : "false");
   }

   public XmlWriter writeText(String text) {
      closeStartTag();
      // Text goes inline right after the start tag, so an element holding only text stays on one
      // line.
      body.append(escape(text, false));
      return this;
   }

   public XmlWriter writeCData(String text) {
      closeStartTag();
      body.append("<![CDATA[").append(text).append("]]>");
      return this;
   }

   public XmlWriter writeComment(String text) {
      closeStartTag();
      body.append("<!--").append(text).append("-->");
      return this;
   }

   public XmlWriter writeEntity(String name, String systemId) {
      closeStartTag();
      body.append('&').append(name).append(';');
      return this;
   }

   /**
    * Copies the elements, attributes, text, CDATA and comments of the fragment.
    */
   public XmlWriter writeFragment(DocumentFragment fragment) {
      for (Node child = fragment.getFirstChild(); child != null; child = child.getNextSibling()) {
         copy(child);
      }
      return this;
   }

   private void copy(Node node) {
      switch (node.getNodeType()) {
         case Node.ELEMENT_NODE:
            // Nodes built without namespace support have a null local name, so the whole node name
            // is used.
            String local = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
            writeStartElement(node.getPrefix(), local, node.getNamespaceURI());
            NamedNodeMap attributes = node.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
               Attr attr = (Attr)attributes.item(i);
               // xmlns attributes are skipped, since the registry declares namespaces on the root
               // tag instead.
               if (!"http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI())) {
                  String name = attr.getLocalName() != null ? attr.getLocalName() : attr.getName();
                  writeAttribute(attr.getNamespaceURI(), name, attr.getValue());
               }
            }
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
               copy(child);
            }
            writeEndElement();
            break;
         case Node.TEXT_NODE:
            writeText(node.getNodeValue());
            break;
         case Node.CDATA_SECTION_NODE:
            writeCData(node.getNodeValue());
            break;
         case Node.COMMENT_NODE:
            writeComment(node.getNodeValue());
            break;
         // Processing instructions, entity references and other node types are not copied.
         default:
            break;
      }
   }

   private void closeStartTag() {
      if (tag != null) {
         // At depth one the open tag is the root's: it moves to rootTag, and body gets no '>'
         // because endDocument writes it after the declarations.
         if (open.size() == 1) {
            rootTag = tag;
         } else {
            body.append(tag).append('>');
         }
         tag = null;
      }
   }

   private static String indent(int depth) {
      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < depth; i++) {
         buf.append("  ");
      }
      return buf.toString();
   }

   /**
    * attribute selects the quoting rules: quotes, tabs and line feeds are escaped only inside
    * attribute values, while &, < and > are escaped everywhere.
    */
   private static String escape(String text, boolean attribute) {
      StringBuilder buf = new StringBuilder(text.length());
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         switch (c) {
            case '&': buf.append("&amp;"); break;
            case '<': buf.append("&lt;"); break;
            case '>': buf.append("&gt;"); break;
            case '"': buf.append(attribute ? "&quot;" : "\""); break;
            // a parser reads these in attributes as spaces, and a carriage return anywhere as a line feed
            case '\t': case '\n': buf.append(attribute ? "&#" + (int)c + ";" : String.valueOf(c)); break;
            // Example: in an attribute a tab becomes &#9; and a line feed &#10;, while a carriage
            // return becomes &#13; in text too.
            case '\r': buf.append("&#13;"); break;
            default: buf.append(c);
         }
      }
      return buf.toString();
   }

   /**
    * Prefix to URI declarations of the document. The first binding of a prefix or a URI wins.
    */
   private static final class Namespaces implements NamespaceRegistry {
      private final Map byPrefix = new LinkedHashMap();
      private final Map byUri = new HashMap();
      private final Map schemaLocations = new LinkedHashMap();
      private final LinkedList marks = new LinkedList();
      /**
       * Counter for generated prefixes; it is never reset within one registry, so an ns1 dropped
       * by endNamespaces is not generated again.
       */
      private int generated;

      public String resolvePrefix(String namespace) {
         String prefix = getPrefixForUri(namespace);
         if (prefix == null) {
            do {
               // Example: with ns1 already taken by an explicit binding, the first call skips on
               // to ns2.
               prefix = "ns" + (++generated);
            } while (byPrefix.containsKey(prefix));
            addNamespace(prefix, namespace);
         }
         return prefix;
      }

      public String getPrefixForUri(String namespace) {
         return (String)byUri.get(namespace);
      }

      public void addNamespace(String prefix, String uri) {
         // Rebinding a taken prefix does nothing, and a second prefix for an already bound URI is
         // declared but not used for lookups.
         if (!byPrefix.containsKey(prefix)) {
            byPrefix.put(prefix, uri);
            if (!byUri.containsKey(uri)) {
               byUri.put(uri, prefix);
            }
         }
      }

      public void addSchemaLocation(String ns, String location) {
         schemaLocations.put(ns, location);
      }

      /**
       * Marks the declarations made so far; endNamespaces drops the ones made after the mark.
       */
      public void beginNamespaces() {
         // Marks nest: each endNamespaces restores the prefixes of its own matching
         // beginNamespaces.
         marks.addFirst(new ArrayList(byPrefix.keySet()));
      }

      public void endNamespaces() {
         List kept = (List)marks.removeFirst();
         for (Iterator it = byPrefix.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            // Prefixes absent from the snapshot were added after the mark and are removed together
            // with their reverse entry.
            if (!kept.contains(entry.getKey())) {
               byUri.remove(entry.getValue());
               it.remove();
            }
         }
      }

      void appendDeclarations(StringBuilder buf) {
         if (!schemaLocations.isEmpty()) {
            // The xsi binding is added only at output time, when a schema location needs it; an
            // existing binding of that URI is kept.
            addNamespace("xsi", XSI_NAMESPACE);
         }
         for (Iterator it = byPrefix.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            String prefix = (String)entry.getKey();
            buf.append(prefix.length() == 0 ? " xmlns" : " xmlns:" + prefix);
            buf.append("=\"").append(escape((String)entry.getValue(), true)).append('"');
         }
         if (!schemaLocations.isEmpty()) {
            buf.append(' ').append(getPrefixForUri(XSI_NAMESPACE)).append(":schemaLocation=\"");
            for (Iterator it = schemaLocations.entrySet().iterator(); it.hasNext();) {
               Map.Entry entry = (Map.Entry)it.next();
               buf.append(escape(entry.getKey() + " " + entry.getValue(), true));
               buf.append(it.hasNext() ? " " : "\"");
            }
         }
      }
   }
}
