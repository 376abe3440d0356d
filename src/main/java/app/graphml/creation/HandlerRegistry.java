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
   * Registers a value as a resource, or finds the entry of an equal value
   * registered before.
   *
   * @param value the object to write
   * @param serializer the serializer that writes the value
   * @return the resource entry of the value, with its id
   */
  public ValueHandler register(Object value, ReadListener serializer);
  
  /**
   * Registers a value as a resource of the given type, or finds the entry of an
   * equal value registered before.

   * @param value the object to write
   * @param serializer the serializer that writes the value
   * @param type the type of the resource
   * @return the {@link app.graphml.creation.ValueHandler resource entry}
   * of the value, with its id
   */
  public ValueHandler registerTyped(Object value, ReadListener serializer, String type);
  
  /**
   * Determines whether the given object is registered.
   * @param value the object to check
   * @return whether the given object is registered
   */
  public boolean isRegistered(Object value);

  /**
   * Returns the resources that have been registered to this instance.
   *
   * @return the resources that have been registered to this instance
   */
  public Collection getResources();
  
  /**
   * Writes the registered resources for the given model to the specified writer.
   *
   * @param model the model that is serialized
   * @param writer the xml writer to write to
   */
  public void writeResources(GraphModel model, XmlWriter writer) throws SerializationException;
}
