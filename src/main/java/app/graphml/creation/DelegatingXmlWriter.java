/*
 * Forwards each XmlWriter call to a wrapped writer and returns itself for chaining, so calls
 * chained on a returned value keep passing through this wrapper. The two plain writeAttribute
 * overloads also hand the attribute to the subclass hook recordAttribute, after the delegate has
 * written it. Qualified and typed attribute writes, elements, text and document calls are only
 * forwarded.
 */
package app.graphml.creation;

import org.w3c.dom.DocumentFragment;

import app.graphml.serialize.NameTriple;
import app.graphml.serialize.NamespaceRegistry;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;

/**
 * Abstract base class for {@link app.graphml.serialize.XmlWriter}s implementations
 * that record and then forward serialization specific method calls to the
 * underlying {@link app.graphml.serialize.XmlWriter}.
 */
abstract class DelegatingXmlWriter implements XmlWriter
{
  /**
   * The writer that receives every call; it is set once in the constructor, and the namespace
   * registry comes from it.
   */
  final XmlWriter delegate;
  
  /**
   * Creates a new DelegatingXMLWriter which forwards all events to the given delegate.
   * @param delegate the underlying xml writer
   */
  DelegatingXmlWriter(XmlWriter delegate) {
    this.delegate = delegate;
  }

  public NamespaceRegistry getNamespaceRegistry() {
    return delegate.getNamespaceRegistry();
  }

  public void flush() throws SerializationException {
    delegate.flush();
  }

  public XmlWriter beginDocument() {
    delegate.beginDocument();
    // Returning this instead of the delegate's result keeps chained calls, such as
    // beginDocument().writeAttribute(...), going through the wrapper so their attributes are still
    // recorded.
    return this;
  }

  public void endDocument() {
    delegate.endDocument();
  }

  public XmlWriter writeAttribute(String namespaceURI, String localName, String attributeValue) {
    delegate.writeAttribute(namespaceURI, localName, attributeValue);
    // The attribute is recorded only after the delegate call returns, so an exception from the
    // delegate leaves it unrecorded.
    recordAttribute(namespaceURI, localName, attributeValue);
    return this;
  }

  public XmlWriter writeAttribute(String localName, String attributeValue) {
    delegate.writeAttribute(localName, attributeValue);
    // A null namespace URI tells recordAttribute that this attribute was written in the
    // unqualified form.
    recordAttribute(null, localName, attributeValue);
    return this;
  }

  
  public XmlWriter finishElement() {
    delegate.finishElement();
    return this;
  }

  public XmlWriter writeFragment(DocumentFragment fragment) {
    delegate.writeFragment(fragment);
    return this;
  }

  public XmlWriter writeEntity(String name, String systemID) {
    delegate.writeEntity(name, systemID);
    return this;
  }

  public XmlWriter writeComment(String text) {
    delegate.writeComment(text);
    return this;
  }

  public XmlWriter writeCData(String text) {
    delegate.writeCData(text);
    return this;
  }

  public XmlWriter writeText(String text) {
    delegate.writeText(text);
    return this;
  }

  /**
   * Qualified attributes go only to the delegate and never reach recordAttribute.
   */
  public XmlWriter writeQualifiedAttribute(String namespaceURI, String qSuffix, String localName, String value) {
    delegate.writeQualifiedAttribute(namespaceURI, qSuffix, localName, value);
    return this;
  }

  public XmlWriter writeNamedValue(String name, String text)
  {
    delegate.writeNamedValue(name, text);
    return this;
  }

  public XmlWriter writeRaw(NameTriple nameTriple) {
    delegate.writeRaw(nameTriple);
    return this;
  }

  /**
   * Typed attribute writes for double, long and boolean values are also not recorded.
   */
  public XmlWriter writeDoubleAttribute(String name, double value) {
    delegate.writeDoubleAttribute(name, value);
    return this;
  }

  public XmlWriter writeLongAttribute(String name, long value) {
    delegate.writeLongAttribute(name, value);
    return this;
  }

  public XmlWriter writeBooleanAttribute(String name, boolean value) {
    delegate.writeBooleanAttribute(name, value);
    return this;
  }

  /**
   * Records the given attribute.
   * @param namespaceUri the attribute's namespace URI
   * @param localName the attribute's name
   * @param value the attribute's value
   */
  abstract void recordAttribute(String namespaceUri, String localName, String value);

  /**
   * Elements are not recorded, so subclasses see attribute values but not the element that holds
   * them.
   */
  public XmlWriter writeStartElement(String prefix, String localName, String namespace) {
    delegate.writeStartElement(prefix, localName, namespace);
    return this;
  }

  public XmlWriter writeEndElement() {
    delegate.writeEndElement();
    return this;
  }
}
