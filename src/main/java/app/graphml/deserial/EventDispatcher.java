package app.graphml.deserial;

/**
 * Provides administration of event listeners.
 *
 */
public interface EventDispatcher {

  /**
   * In the DefaultEventDispatcher implementation visitors are called in the order they were
   * added, and a visitor added twice is called twice.
   */
  public void addVisitor(NodeVisitor visitor);

  public void removeVisitor(NodeVisitor visitor);
}
