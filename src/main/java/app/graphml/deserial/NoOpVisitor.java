package app.graphml.deserial;

/**
 * A NodeVisitor with no operation.
 *
 */
public class NoOpVisitor implements NodeVisitor {
  /**
   * Every callback here does nothing, so a subclass overrides only the events it cares about.
   */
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

  public void onComment(ElementEvent nd) {
    // noop
  }

  public void onCData(ElementEvent nd) {
    // noop

  }

  public void onEntity(ElementEvent nd) {
    // noop

  }

  public void onDocument(ElementEvent nd) {
    // noop

  }

  /**
   * Only this callback declares DeserializationException, so an override of onNamespace may throw
   * it while overrides of the others may not.
   */
  public void onNamespace(ElementEvent nd) throws DeserializationException {
    // noop

  }

  public void onArray(ElementEvent nd) {
    // noop

  }

  public void onObject(ElementEvent nd) {
    // noop

  }

  public void onValue(ElementEvent nd) {
    // noop

  }

  public void onProperty(ElementEvent nd) {
    // noop

  }

  public void onReference(ElementEvent nd) {
    // noop

  }

  public void onDefault(ElementEvent nd) {
    // noop
  }

  public void onEndDocument(ElementEvent nd) {
    // noop

  }

}
