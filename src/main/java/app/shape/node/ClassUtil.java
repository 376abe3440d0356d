package app.shape.node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Base64;

/**
 * Class names and serialized objects of GML style properties.
 */
public class ClassUtil
{
  private static final ClassUtil INSTANCE = new ClassUtil();

  public static String mapClassName(String name)
  {
    return name;
  }

  public static ClassUtil getInstance()
  {
    return INSTANCE;
  }

  /**
   * The object serialized in the Base64 text, null when it cannot be read.
   */
  public Object deserialize(String base64)
  {
    try
    {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
      try
      {
        return in.readObject();
      } finally
      {
        in.close();
      }
    } catch (IOException | ClassNotFoundException | IllegalArgumentException e)
    {
      return null;
    }
  }
}
