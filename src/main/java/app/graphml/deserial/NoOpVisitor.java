/*
 * Implements every NodeVisitor callback with an empty body, so a subclass overrides only the
 * events it needs and silently ignores the rest.
 */
package app.graphml.deserial;

/**
 * A NodeVisitor with no operation.
 *
 */
public class NoOpVisitor implements NodeVisitor {
  public void onStartElement(ElementEvent event) {
    // noop
  }

  public void onEndElement(ElementEvent event) {
    // noop
  }

  public void onText(ElementEvent event) {
    // noop
  }

  public void onAttribute(ElementEvent event) {
    // noop
  }

  public void onComment(ElementEvent event) {
    // noop
  }

  public void onCData(ElementEvent event) {
    // noop

  }

  public void onEntity(ElementEvent event) {
    // noop

  }

  public void onDocument(ElementEvent event) {
    // noop

  }

  /**
   * Keeps the interface's throws clause although the body never throws, so an overriding method
   * here may declare DeserializationException.
   */
  public void onNamespace(ElementEvent event) throws DeserializationException {
    // noop

  }

  public void onArray(ElementEvent event) {
    // noop

  }

  public void onObject(ElementEvent event) {
    // noop

  }

  public void onValue(ElementEvent event) {
    // noop

  }

  public void onProperty(ElementEvent event) {
    // noop

  }

  public void onReference(ElementEvent event) {
    // noop

  }

  public void onDefault(ElementEvent event) {
    // noop
  }

  public void onEndDocument(ElementEvent event) {
    // noop

  }

}
