package app.draw;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Rendering hints the painters read.
 */
public final class RenderHints {
    public static final RenderingHints.Key ANTIALIAS_KEY = RenderingHints.KEY_ANTIALIASING;

    public static final Object ANTIALIAS_ON = RenderingHints.VALUE_ANTIALIAS_ON;

    public static final Object ANTIALIAS_OFF = RenderingHints.VALUE_ANTIALIAS_OFF;

    private RenderHints() {
    }

    /**
     * Plain rendering (integer lines, no decoration) is asked for by rendering for speed.
     */
    public static boolean isPlainRendering(Graphics2D g) {
        return RenderingHints.VALUE_RENDER_SPEED.equals(g.getRenderingHint(RenderingHints.KEY_RENDERING));
    }
}
