package app.shape.node;

import app.draw.EdgeLabel;

import java.util.Map;
import java.util.TreeMap;

/**
 * Handler of a GML "LabelGraphics" list: collects the values of one label and applies them to a
 * label.
 */
public class Layer extends GraphMLHandler
{
  public Layer()
  {
  }

  /**
   * A copy of the collected values.
   */
  public Object getRealizerObject()
  {
    Map values = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    values.putAll(attributes);
    return values;
  }

  public void clearValues()
  {
    attributes.clear();
  }

  public void setValues(Map values)
  {
    attributes.clear();
    attributes.putAll(values);
  }

  public void applyTo(EdgeLabel label)
  {
    if(attributes.containsKey("text"))
      label.setText(getAttribute("text"));
  }
}
