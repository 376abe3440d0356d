package app.draw;

import app.geometry.Bounds;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import javax.swing.Icon;

/**
 * Text and icon of a node or edge label. The subclass places the label box relative to its owner.
 */
public abstract class LabelBase {
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    private String text = "";

    private Icon icon;

    private boolean visible = true;

    private Font font = new Font("Dialog", Font.PLAIN, 12);

    private Color textColor = Color.black;

    private String configuration;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public Icon getIcon() {
        return icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public Color getTextColor() {
        return textColor;
    }

    public void setTextColor(Color color) {
        textColor = color;
    }

    public String getConfiguration() {
        return configuration;
    }

    /**
     * Width of the text and the icon side by side.
     */
    public double getWidth() {
        double w = text.length() == 0 ? 0 : font.getStringBounds(text, FRC).getWidth();
        if (icon != null)
            w += icon.getIconWidth();
        return w;
    }

    public double getHeight() {
        double h = text.length() == 0 ? 0 : font.getStringBounds(text, FRC).getHeight();
        return icon != null ? Math.max(h, icon.getIconHeight()) : h;
    }

    /**
     * Absolute box, placed by the subclass at its owner.
     */
    public Bounds getBounds() {
        double w = getWidth();
        double h = getHeight();
        return new Bounds(getCenterX() - w / 2, getCenterY() - h / 2, w, h);
    }

    /** Absolute centre of the label box. */
    abstract double getCenterX();

    abstract double getCenterY();

    /** Configurations this label's configuration name is looked up in. */
    abstract Factory factory();

    public void setConfiguration(String name) {
        factory().checkName(name);
        configuration = name;
    }

    /**
     * Icon, then text, in the label box; nothing when invisible or empty.
     */
    public void paint(Graphics2D g) {
        if (!visible || (text.length() == 0 && icon == null))
            return;
        Bounds b = getBounds();
        double x = b.x;
        if (icon != null) {
            icon.paintIcon(null, g, (int) x, (int) (b.y + (b.height - icon.getIconHeight()) / 2));
            x += icon.getIconWidth();
        }
        if (text.length() != 0) {
            Rectangle2D tb = font.getStringBounds(text, FRC);
            g.setFont(font);
            g.setColor(textColor);
            g.drawString(text, (float) x, (float) (b.y + (b.height - tb.getHeight()) / 2 - tb.getY()));
        }
    }

    /** Registry of named label configurations. */
    public static class Factory extends ConfigurationRegistry {
    }
}
