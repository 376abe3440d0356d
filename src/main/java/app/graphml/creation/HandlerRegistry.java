package app.graphml.creation;

import java.util.Collection;

import app.graphml.serialize.GraphModel;
import app.graphml.serialize.ReadListener;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;

/**
 * The mapping between handlers and units of serialization/deserialization.
 */
public interface HandlerRegistry {
  /**
   * Finds a {@link app.graphml.creation.ValueHandler handler}
   * based on the specified parameters.
   *
   * @param value the object to write
   * @param listener the value type to look up
   * @return a handler that is capable of serializing the specified object
   */
  public ValueHandler findHandler(Object value, ReadListener listener);
  
  /**
   * Finds a {@link app.graphml.creation.ValueHandler handler}
   * based on the specified parameters.

   * @param value the object to write
   * @param listener the value type to look up
   * @param name the name of the handler
   * @return a {@link app.graphml.creation.ValueHandler handler}
   * based on the specified parameters.
   */
  public ValueHandler findNamedHandler(Object value, ReadListener listener, String name);
  
  /**
   * Determines whether this registry supports the given object.
   * @param value the object to check
   * @return whether the given object can be serialized
   */
  public boolean supports(Object value);

  /**
   * Returns the handlers that have been registered to this instance.
   *
   * @return the handlers that have been registered to this instance
   */
  public Collection getHandlers();
  
  /**
   * Writes the handler definitions for the given model to the specified writer.
   *
   * @param model the model that is serialized
   * @param writer the xml writer to write to
   */
  public void writeGraph(GraphModel model, XmlWriter writer) throws SerializationException;
}
