/*
 * Defines rectangular drawables for drag-and-drop feedback that share double-valued bounds, with
 * width and height rounded up in setBounds. ShapeHolder wraps a replaceable Drawable: it draws
 * nothing while empty and then reports an empty rectangle. DropMarker outlines its bounds and
 * draws one extra line at an offset, either down or across the box. PreviewIcon fills and outlines
 * its bounds, and again for an inner rectangle shrunk by its padding. As a Swing Icon it can
 * centre itself horizontally in a component. When drawn as a Drawable, it paints at its own
 * position without centring.
 */
package app.graph.ui;

import app.geom.Insets;
import app.draw.Drawable;
import app.draw.LineStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

import javax.swing.Icon;

/**
 * An abstract base class for drawable elements with rectangular bounds.
 */
abstract class AbstractShape implements Drawable
{
  protected double x;
  protected double y;
  protected double width;
  protected double height;
  
  
  public void setBounds(double x, double y, double width, double height)
  {
    this.x = x;
    this.y = y;
    // Only the size is rounded up: a width of 10.2 becomes 11.0, while x and y keep their
    // fractions until getBounds.
    this.width = Math.ceil(width);
    this.height = Math.ceil(height);
  }
  
  
  @Override
  public Rectangle getBounds()
  {
    // The int casts truncate toward zero, so an x of 3.7 becomes 3; width and height are already
    // whole numbers here.
    return new Rectangle((int) x, (int) y, (int) width, (int) height);
  }
  
  
  /**
   * A simple Drawable implementation which delegates to a stored Drawable. 
   */
  static class ShapeHolder implements Drawable
  {
    /**
     * Null means the holder is empty.
     */
    private Drawable shape;
    
    
    public Drawable getShape()
    {
      return shape;
    }
    
    
    public void setShape(Drawable shape)
    {
      this.shape = shape;
    }
    
    
    @Override
    public void draw(Graphics2D gr)
    {
      if (shape != null) {
        shape.draw(gr);
      }
    }

    
    @Override
    public Rectangle getBounds()
    {
      // An empty holder returns a zero-size rectangle at the origin, so callers always receive a
      // Rectangle.
      return shape != null ? shape.getBounds() : new Rectangle();
    }
  }
  
  
  /**
   * A visual indicator which shows the drop position.
   */
  static class DropMarker extends AbstractShape
  {
    /**
     * Distance in model units from the left edge (vertical) or top edge (horizontal) to the marker
     * line.
     */
    private double offset;
    private boolean vertical;
    
    /**
     * Green at alpha 192 of 255, so whatever lies underneath stays faintly visible.
     */
    private Color highlightColor = new Color(0, 222, 0, 192);
    private Stroke highlightStroke = new BasicStroke(2.0f);
    
    
    public void draw(Graphics2D gr)
    {
      gr.setColor(highlightColor);
      gr.setStroke(highlightStroke);
      
      int xPos = (int) this.x;
      int yPos = (int) this.y;
      int width = (int) this.width;
      int height = (int) this.height;
      int offset = (int) getOffset();
      
      gr.drawRect(xPos, yPos, width, height);
      // A vertical line spans the full height at xPos + offset; otherwise a horizontal line spans
      // the full width at yPos + offset.
      if (isVertical()) {
        gr.drawLine(xPos + offset, yPos, xPos + offset, yPos + height);
      }
      else {
        gr.drawLine(xPos, yPos + offset, xPos + width, yPos + offset);
      }
    }


    /**
     * @return Returns the offset.
     */
    public double getOffset()
    {
      return offset;
    }


    /**
     * @param offset The offset to set.
     */
    public void setOffset(double offset)
    {
      this.offset = offset;
    }


    /**
     * @return Returns the vertical.
     */
    public boolean isVertical()
    {
      return vertical;
    }


    /**
     * @param vertical The vertical to set.
     */
    public void setVertical(boolean vertical)
    {
      this.vertical = vertical;
    }
  }
  
  
  /**
   * An Icon implementation for displaying the drop position when an object is
   * dropped on a {@link GroupNode}.
   */
  static class PreviewIcon extends AbstractShape implements Icon
  {
    private Stroke borderStroke;
    private Color borderColor;
    private Color fillColor;
    private Insets padding;
    
    
    public PreviewIcon()
    {
      // Zero padding makes the inner rectangle coincide with the outer one, so both passes paint
      // the same area.
      this.padding = new Insets(0, 0, 0, 0);
      this.borderStroke = LineStyle.DEFAULT;
      this.borderColor = new Color(0, 128, 0);
      this.fillColor = new Color(0, 196, 0, 64);
    }
    
    
    @Override
    public void draw(Graphics2D gr)
    {
      // With a null stroke, the Graphics2D keeps whatever stroke it already had.
      if (borderStroke != null) {
        gr.setStroke(borderStroke);
      }
      // No component is passed, so paintIcon computes no horizontal offset and draws exactly at
      // this shape's x and y.
      paintIcon(null, gr, (int) this.x, (int) this.y);
    }


    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
      int w = 0;
      if (c != null) {
        // Without a component, w stays 0 and the centring below is skipped.
        w = c.getWidth() - 2;
      }
      int offX = 0;
      // Example: a component 122 wide gives w = 120; with an icon width of 100, offX = (120 - 100)
      // / 2 = 10.
      if (w > getIconWidth()) {
        offX = (w - getIconWidth()) / 2;
      }
      
      if (fillColor != null) {
        g.setColor(fillColor);
        g.fillRect(x + offX, y, (int) this.width, (int) this.height);
      }
      if (borderColor != null) {
        g.setColor(borderColor);
        g.drawRect(x + offX, y, (int) this.width, (int) this.height);
      }
      // The inner rectangle is drawn only if the padding leaves room on both axes; with a height
      // of 20 and top plus bottom of 20, it is skipped. The translucent fill is painted a second
      // time over the inner area, so that area looks denser than the padded margin.
      if (padding != null && 
          (padding.top + padding.bottom) < this.height 
          && (padding.left + padding.right) < this.width) {
        if (fillColor != null) {
          g.setColor(fillColor);
          g.fillRect((int) (x + offX + padding.left), (int) (y + padding.top), 
              (int) (this.width - padding.left - padding.right), 
              (int) (this.height - padding.top - padding.bottom));
        }
        if (borderColor != null) {
          g.setColor(borderColor);
          g.drawRect((int) (x + offX + padding.left), (int) (y + padding.top), 
              (int) (this.width - padding.left - padding.right), 
              (int) (this.height - padding.top - padding.bottom));
        }
      }
    }


    @Override
    public int getIconWidth()
    {
      // Width and height were rounded up in setBounds, so this cast loses no fraction.
      return (int) this.width;
    }


    @Override
    public int getIconHeight()
    {
      return (int) this.height;
    }
    

    /**
     * @return Returns the borderStroke.
     */
    public Stroke getBorderStroke()
    {
      return borderStroke;
    }


    /**
     * @param borderStroke The borderStroke to set.
     */
    public void setBorderStroke(Stroke borderStroke)
    {
      this.borderStroke = borderStroke;
    }


    /**
     * @return Returns the borderColor.
     */
    public Color getBorderColor()
    {
      return borderColor;
    }


    /**
     * @param borderColor The borderColor to set.
     */
    public void setBorderColor(Color borderColor)
    {
      this.borderColor = borderColor;
    }


    /**
     * @return Returns the fillColor.
     */
    public Color getFillColor()
    {
      return fillColor;
    }


    /**
     * @param fillColor The fillColor to set.
     */
    public void setFillColor(Color fillColor)
    {
      this.fillColor = fillColor;
    }


    /**
     * @return Returns the border insets.
     */
    public Insets getPadding()
    {
      return padding;
    }


    /**
     * @param padding The border insets to set.
     */
    public void setPadding(Insets padding)
    {
      this.padding = padding;
    }
  }
}
