package app.draw;

import java.awt.geom.PathIterator;

/**
 * Receives the outline of an edge while it is painted.
 */
public interface PathSink {
    void append(PathIterator outline);
}
