/*
 * Node drawing that paints an image stretched over its bounds, falling back to the inherited
 * painting when no image is set. The image comes either from a URL read with ImageIO or from
 * setImage. With the alpha flag set, hit testing maps the point onto an image pixel and counts
 * only pixels with non-zero alpha.
 */
package app.draw;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Node realizer painting an image into its bounds.
 */
public class ImageNodeRealizer extends Anchor2 {
    private URL imageURL;

    private Image image;

    private boolean alphaImage;

    public ImageNodeRealizer() {
    }

    /**
     * The copy shares the source's Image object and URL rather than reading the image again.
     */
    public ImageNodeRealizer(Anchor2 source) {
        super(source);
        if (source instanceof ImageNodeRealizer) {
            ImageNodeRealizer r = (ImageNodeRealizer) source;
            imageURL = r.imageURL;
            image = r.image;
            alphaImage = r.alphaImage;
        }
    }

    public Anchor2 createCopy() {
        return new ImageNodeRealizer(this);
    }

    /**
     * Loads the image; an image that cannot be read leaves the node without one.
     */
    public void setImageURL(URL url) {
        // The URL is kept even when reading fails, so getImageURL can return a URL whose image is
        // null.
        imageURL = url;
        try {
            image = url == null ? null : ImageIO.read(url);
        } catch (IOException e) {
            image = null;
        }
    }

    public URL getImageURL() {
        return imageURL;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void setToImageSize() {
        if (image != null)
            setSize(image.getWidth(null), image.getHeight(null));
    }

    public void setAlphaImage(boolean alpha) {
        alphaImage = alpha;
    }

    public boolean isAlphaImage() {
        return alphaImage;
    }

    /**
     * With the alpha flag, only the image's opaque pixels belong to the node.
     */
    public boolean contains(double x, double y) {
        if (!super.contains(x, y))
            return false;
        if (!alphaImage || !(image instanceof BufferedImage))
            return true;
        BufferedImage b = (BufferedImage) image;
        // Scales the world offset into image pixels, e.g. a node at x 10 that is 100 wide with a
        // 50-pixel image maps x 60 to (60 - 10) * 50 / 100 = 25.
        int px = (int) ((x - getX()) * b.getWidth() / getWidth());
        int py = (int) ((y - getY()) * b.getHeight() / getHeight());
        // The range checks guard getRGB against rounding at the right and bottom edges; the top
        // byte of the ARGB value is the alpha.
        return px >= 0 && py >= 0 && px < b.getWidth() && py < b.getHeight() && (b.getRGB(px, py) >>> 24) != 0;
    }

    public void paint(Graphics2D g) {
        if (image == null) {
            super.paint(g);
            return;
        }
        g.drawImage(image, (int) getX(), (int) getY(), (int) getWidth(), (int) getHeight(), null);
    }
}
