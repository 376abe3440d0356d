package app.shape.node;

import java.util.Map;
import java.util.TreeMap;

/**
 * Handler of one GML list "key [ ... ]": collects its scalar values and hands its nested lists to
 * the child handlers registered under their keys. The GML parser drives it: startElement on
 * "key [", addAttribute/addStringAttribute for each scalar, buildNode and the parent's onChildEnd
 * on "]".
 */
public class GraphMLHandler
{
  /** Control flag, stays false. */
  protected static boolean enabled;

  /** Scalar values of the current list, by key (keys compared ignoring case). */
  protected Map attributes = new TreeMap(String.CASE_INSENSITIVE_ORDER);

  /** Child handlers, by key. */
  protected Map children = new TreeMap(String.CASE_INSENSITIVE_ORDER);

  private GraphMLHandler current;

  public GraphMLHandler()
  {
  }

  /**
   * A handler value registers a child handler for that key, any other value is stored.
   */
  public void addAttribute(String key, Object value)
  {
    if(value instanceof GraphMLHandler)
      children.put(key, value);
    else
      attributes.put(key, value);
  }

  public void setAttribute(String key, Object value)
  {
    addAttribute(key, value);
  }

  public void addStringAttribute(String key, String value)
  {
    addAttribute(key, value);
  }

  /**
   * The value as text, "" when missing.
   */
  public String getAttribute(String key)
  {
    Object value = attributes.get(key);
    return value == null ? "" : value.toString();
  }

  public String getString(String key)
  {
    return getAttribute(key);
  }

  public double getDouble(String key)
  {
    return getDouble(key, 0.0);
  }

  public double getDouble(String key, double fallback)
  {
    Object value = attributes.get(key);
    if(value instanceof Number)
      return ((Number) value).doubleValue();
    if(value instanceof String)
    {
      try
      {
        return Double.parseDouble(((String) value).trim());
      } catch (NumberFormatException e)
      {
      }
    }
    return fallback;
  }

  public double getDoubleOrDefault(String key, double fallback)
  {
    return getDouble(key, fallback);
  }

  public int getInt(String key)
  {
    return getIntOrDefault(key, 0);
  }

  public int getIntOrDefault(String key, int fallback)
  {
    return (int) getDouble(key, fallback);
  }

  /**
   * True for Boolean.TRUE, a non-zero number, "true" or "1".
   */
  public boolean getBoolean(String key)
  {
    Object value = attributes.get(key);
    if(value instanceof Boolean)
      return ((Boolean) value).booleanValue();
    if(value instanceof Number)
      return ((Number) value).doubleValue() != 0;
    return "true".equalsIgnoreCase(getAttribute(key)) || "1".equals(getAttribute(key));
  }

  /**
   * "key [": the child handler of key (a throw-away collector for an unknown key) is reset and
   * becomes the current child.
   */
  public void startElement(String key)
  {
    GraphMLHandler child = (GraphMLHandler) children.get(key);
    if(child == null)
      child = new GraphMLHandler();
    child.reset();
    current = child;
  }

  /**
   * The child handler chosen by the last startElement.
   */
  public GraphMLHandler getCurrentChild()
  {
    return current;
  }

  public void reset()
  {
    attributes.clear();
  }

  /**
   * "]" of this handler: builds its object.
   */
  public void buildNode()
  {
  }

  /**
   * Called after the child's buildNode.
   */
  public void onChildEnd(GraphMLHandler child)
  {
    readProperty(child);
  }

  public void readProperty(GraphMLHandler child)
  {
  }

  public Object getRealizerObject()
  {
    return null;
  }
}
