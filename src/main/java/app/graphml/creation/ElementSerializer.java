package app.graphml.creation;

import org.w3c.dom.Node;

import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.DeserializationListener;

/**
 * This interface represents an abstract serializer of graph elements.
 */
public interface ElementSerializer {
  /**
   * Serializes the current element that is associated with this serializer
   * directly to the specified XML node.
   *
   * @param namespace the namespace of the element
   * @param node the target node for this serialization
   */
  public void serializeTo(String namespace, Node node);

  /**
   * Instantiates the current element that is associated with this serializer
   * and deserializes its values.
   *
   * @param namespace the namespace of the element
   * @param listener the listener for this deserialization
   * @param type the type of the element to create
   * @param context the context for the current deserialization process
   */
  public Object deserialize(String namespace, DeserializationListener listener, Class type, DeserializationContext context) throws DeserializationException;

}
