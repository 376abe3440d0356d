package app.option;

/**
 * Keys of the attributes of an option item.
 */
public class KeySorts {
    /** Lower bound of a numeric item (a Number). */
    public static final Object MIN_VALUE = "MIN_VALUE";
}
