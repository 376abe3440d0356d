package app.shapes;

/** A cursor over segments, positioned on the first one when created. */
public interface SegmentCursor {
    /** Whether the cursor is on a segment. */
    boolean ok();

    void next();

    Segment segment();
}
