package app.util;

/** Turns values of some types into text and back. */
public interface Converter {
    /** The text form of <code>value</code>, read as an instance of <code>type</code>. */
    String format(Object value, Class type);

    /** The value of <code>type</code> that <code>text</code> stands for, or null if it cannot be read. */
    Object parse(String text, Class type);
}
