package app.graphml.creation;

import app.graphml.serialize.ReadListener;

/**
 * This interface represents an abstract handler for a certain
 * value type.
 */
public interface ValueHandler {
  /**
   * Returns the name of the handler.
   *
   * @return the name of the handler
   */
  public String getName();

  /**
   * Returns the namespace URI that denotes the namespace this
   * handler is associated to.
   *
   * @return the namespace URI that denotes the namespace this
   * handler is associated to
   */
  public String getNamespace();

  /**
   * Returns the value type that is handled by this handler.
   *
   * @return the value type that is handled by this handler.
   *
   */
  public ReadListener getValueType();

  /**
   * Returns the default value for this handler.
   *
   * @return the default value for this handler.
   *
   */
  public Object getDefaultValue();

}
