package app.shape;

import app.graphml.creation.ColorCodec;
import java.awt.Color;

/**
 * Colours of GML files.
 */
public final class ArrowDecoder
{
  private ArrowDecoder()
  {
  }

  /**
   * "#RRGGBB" or "#RRGGBBAA"; null for null or "".
   */
  public static Color parseColor(String text)
  {
    if(text == null || text.length() == 0)
      return null;
    return ColorCodec.parse(text);
  }
}
