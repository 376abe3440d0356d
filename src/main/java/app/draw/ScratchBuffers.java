package app.draw;

import java.awt.geom.Rectangle2D;

/**
 * Per-thread scratch objects of the painters, so that painting allocates nothing per element.
 */
public final class ScratchBuffers {
    private static final ThreadLocal INSTANCE = new ThreadLocal() {
        protected Object initialValue() {
            return new ScratchBuffers();
        }
    };

    public final Rectangle2D.Double rectangle = new Rectangle2D.Double();

    public final Rectangle2D.Double rect = new Rectangle2D.Double();

    /** Six entries, as PathIterator.currentSegment needs. */
    public final float[] coords = new float[6];

    private ScratchBuffers() {
    }

    /**
     * The instance of the calling thread.
     */
    public static ScratchBuffers get() {
        return (ScratchBuffers) INSTANCE.get();
    }
}
