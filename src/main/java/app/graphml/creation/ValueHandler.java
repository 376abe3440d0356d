package app.graphml.creation;

import app.graphml.serialize.ReadListener;

/**
 * This interface represents an abstract handler for a certain
 * value type.
 */
public interface ValueHandler {
  /**
   * Returns the id of the resource.
   *
   * @return the id of the resource
   */
  public String getId();

  /**
   * Returns the type of the resource, or null when it has
   * none.
   *
   * @return the type of the resource, or null when it has
   * none
   */
  public String getType();

  /**
   * Returns the serializer that writes the value.
   *
   * @return the serializer that writes the value.
   *
   */
  public ReadListener getSerializer();

  /**
   * Returns the value of the resource.
   *
   * @return the value of the resource.
   *
   */
  public Object getValue();

}
