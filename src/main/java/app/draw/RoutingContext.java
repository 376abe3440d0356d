package app.draw;

import java.awt.Graphics2D;
import java.awt.geom.PathIterator;

/**
 * Source of the sinks that collect painted edge outlines.
 */
public final class RoutingContext {
    /** Nothing collects outlines: the sink drops them. */
    private static final PathSink NO_SINK = new PathSink() {
        public void append(PathIterator outline) {
        }
    };

    private RoutingContext() {
    }

    public static PathSink createSink(Connector edge, Graphics2D g) {
        return NO_SINK;
    }
}
