package app.shapes;

import app.geometry.Bounds;

/** Something with a bounding box. */
public interface Bounded {
    Bounds getBounds();
}
