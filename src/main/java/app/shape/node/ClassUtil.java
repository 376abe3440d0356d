package app.shape.node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Base64;

/**
 * Class names and serialized objects of GML style properties.
 */
public class ClassUtil
{
  private static final ClassUtil INSTANCE = new ClassUtil();

  /**
   * The classes a style property value may consist of: the JDK's value types (strings, numbers,
   * enums, collections, colours, fonts and geometry, URLs) and the library's own classes.
   */
  private static final ObjectInputFilter VALUE_CLASSES = ObjectInputFilter.Config.createFilter(
      "java.lang.*;java.util.*;java.awt.*;java.awt.geom.*;java.awt.font.*;"
      + "java.text.AttributedCharacterIterator$Attribute;java.net.URL;app.**;!*");

  public static String mapClassName(String name)
  {
    return name;
  }

  public static ClassUtil getInstance()
  {
    return INSTANCE;
  }

  /**
   * The object serialized in the Base64 text, null when it cannot be read or holds a class
   * outside the value classes.
   */
  public Object deserialize(String base64)
  {
    try
    {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
      in.setObjectInputFilter(VALUE_CLASSES);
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
