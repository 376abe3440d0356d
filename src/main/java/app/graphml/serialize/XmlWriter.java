package app.graphml.serialize;

import org.w3c.dom.DocumentFragment;

/**
 * Streaming XML writer. A start tag stays open for attributes until content or a child starts.
 */
public interface XmlWriter {
   /**
    * The namespace declarations of the document; they are written on the root start tag.
    */
   public NamespaceRegistry getNamespaceRegistry();

   public void flush() throws SerializationException;

   public XmlWriter beginDocument();

   /**
    * Closes every open element.
    */
   public void endDocument();

   /**
    * A null prefix takes the one the registry holds for the namespace, declaring a new one if
    * needed.
    */
   public XmlWriter writeStartElement(String prefix, String localName, String namespace);

   public XmlWriter writeEndElement();

   public XmlWriter writeAttribute(String namespace, String localName, String value);

   /**
    * Unqualified attribute on the open start tag; a null value writes nothing.
    */
   public XmlWriter writeAttribute(String localName, String value);

   public XmlWriter finishElement();

   public XmlWriter writeFragment(DocumentFragment fragment);

   public XmlWriter writeEntity(String name, String systemId);

   public XmlWriter writeComment(String text);

   public XmlWriter writeCData(String text);

   public XmlWriter writeText(String text);

   public XmlWriter writeQualifiedAttribute(String namespace, String prefix, String localName, String value);

   public XmlWriter writeNamedValue(String name, String value);

   /**
    * Attribute from a triple: name, namespace or null, value.
    */
   public XmlWriter writeRaw(NameTriple attribute);

   public XmlWriter writeDoubleAttribute(String name, double value);

   public XmlWriter writeLongAttribute(String name, long value);

   public XmlWriter writeBooleanAttribute(String name, boolean value);

   default XmlWriter writeStartElement(String localName, String namespace) {
      return writeStartElement(null, localName, namespace);
   }

   default XmlWriter startElement(String localName, String namespace) {
      return writeStartElement(null, localName, namespace);
   }

   default XmlWriter beginElement(String localName, String namespace) {
      return writeStartElement(null, localName, namespace);
   }

   default XmlWriter endElement() {
      return writeEndElement();
   }

   default XmlWriter writeAttribute(String name, boolean value) {
      return writeAttribute(name, String.valueOf(value));
   }

   default XmlWriter writeAttribute(String name, int value) {
      return writeAttribute(name, Integer.toString(value));
   }

   default XmlWriter writeAttribute(String name, float value) {
      return writeAttribute(name, Float.toString(value));
   }

   default XmlWriter writeAttribute(String name, double value) {
      return writeAttribute(name, Double.toString(value));
   }

   default XmlWriter attribute(String name, double value) {
      return writeAttribute(name, value);
   }

   default XmlWriter attribute(String name, boolean value) {
      return writeAttribute(name, value);
   }

   default XmlWriter textAttribute(String name, String value) {
      return writeAttribute(name, value);
   }
}
