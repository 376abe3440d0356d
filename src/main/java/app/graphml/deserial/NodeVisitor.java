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

  void onComment(ElementEvent nd)
      throws DeserializationException;

  void onCData(ElementEvent nd)
      throws DeserializationException;

  void onEntity(ElementEvent nd)
      throws DeserializationException;

  void onDocument(ElementEvent nd)
      throws DeserializationException;

  void onNamespace(ElementEvent nd)
      throws DeserializationException;

  void onArray(ElementEvent nd)
      throws DeserializationException;

  void onObject(ElementEvent nd)
      throws DeserializationException;

  void onValue(ElementEvent nd)
      throws DeserializationException;

  void onProperty(ElementEvent nd)
      throws DeserializationException;

  void onReference(ElementEvent nd)
      throws DeserializationException;

  void onDefault(ElementEvent nd)
      throws DeserializationException;

  void onEndDocument(ElementEvent event)
      throws DeserializationException;
}
