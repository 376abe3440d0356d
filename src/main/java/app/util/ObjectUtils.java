package app.util;

/**
 * Small helpers for plain objects.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /** The value as an object argument (null stays null). */
    public static Object wrap(Object value) {
        return value;
    }
}
