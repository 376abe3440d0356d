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
   * Stores the Resource element of the given id; its value is read on
   * first request.
   *
   * @param id the id of the resource
   * @param node the Resource element
   */
  public void addResource(String id, Node node);

  /**
   * Returns the value of the resource of the given id, reading it on
   * first request.
   *
   * @param id the id of the resource
   * @param listener the deserializer tried first for the resource's content
   * @param type the type of the value to create
   * @param context the context for the current deserialization process
   */
  public Object getResource(String id, DeserializationListener listener, Class type, DeserializationContext context) throws DeserializationException;

}
