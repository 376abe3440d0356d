package app.draw;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * Holder of the edge painter plug-in interface.
 */
public final class ConnectorRendering {
    private ConnectorRendering() {
    }

    /**
     * Paints an edge realizer from its bends and its computed path.
     */
    public interface Renderer {
        /** Full paint. */
        void paint(Connector edge, Context bends, GeneralPath path, Graphics2D g, boolean selected);

        /** Fast paint. */
        void drawOutline(Connector edge, Context bends, GeneralPath path, Graphics2D g, boolean selected);
    }
}
