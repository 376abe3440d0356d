package app.draw;

import app.graph.Cursor2;

/**
 * Cursor over bends; it iterates a snapshot, so bends may be removed meanwhile.
 */
public interface PointCursor extends Cursor2 {
    Link current();
}
