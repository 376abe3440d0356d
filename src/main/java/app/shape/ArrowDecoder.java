package app.shape;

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
    String hex = text.startsWith("#") ? text.substring(1) : text;
    int r = Integer.parseInt(hex.substring(0, 2), 16);
    int g = Integer.parseInt(hex.substring(2, 4), 16);
    int b = Integer.parseInt(hex.substring(4, 6), 16);
    int a = hex.length() >= 8 ? Integer.parseInt(hex.substring(6, 8), 16) : 255;
    return new Color(r, g, b, a);
  }
}
