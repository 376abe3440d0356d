/*
 * Declares one callback for each kind of item met while reading: document start and end, element
 * start and end, text, attributes, comments, CDATA, entities and namespaces, plus arrays, objects,
 * values, properties, references and a default case. Each callback receives an ElementEvent.
 * Implementations are registered through EventDispatcher.addVisitor and removed through
 * removeVisitor.
 */
package app.graphml.deserial;

import java.util.EventListener;

/**
 * Any callback may throw DeserializationException. When DefaultEventDispatcher dispatches the
 * event, that exception stops the remaining visitors for it. NoOpVisitor can be extended to
 * implement only the callbacks needed.
 */
public interface NodeVisitor extends EventListener {
  void onStartElement(ElementEvent event)
      throws DeserializationException;

  void onEndElement(ElementEvent event)
      throws DeserializationException;

  void onText(ElementEvent event)
      throws DeserializationException;

  void onAttribute(ElementEvent event)
      throws DeserializationException;

  void onComment(ElementEvent event)
      throws DeserializationException;

  void onCData(ElementEvent event)
      throws DeserializationException;

  void onEntity(ElementEvent event)
      throws DeserializationException;

  void onDocument(ElementEvent event)
      throws DeserializationException;

  void onNamespace(ElementEvent event)
      throws DeserializationException;

  void onArray(ElementEvent event)
      throws DeserializationException;

  void onObject(ElementEvent event)
      throws DeserializationException;

  void onValue(ElementEvent event)
      throws DeserializationException;

  void onProperty(ElementEvent event)
      throws DeserializationException;

  void onReference(ElementEvent event)
      throws DeserializationException;

  void onDefault(ElementEvent event)
      throws DeserializationException;

  void onEndDocument(ElementEvent event)
      throws DeserializationException;
}
