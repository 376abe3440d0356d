package app.graph;

/** A cursor over a snapshot of elements, positioned on the first element when created. */
public interface Cursor2 {
    /** Whether the cursor stands on an element. */
    boolean ok();

    default boolean valid() {
        return ok();
    }

    default boolean isValid() {
        return ok();
    }

    /** Same as {@link #ok()}: whether the cursor stands on an element (not whether one follows it). */
    default boolean hasNext() {
        return ok();
    }

    default boolean hasCurrent() {
        return ok();
    }

    void next();

    default void advance() {
        next();
    }

    Object current();

    int size();
}
