/*
 * Turns text into typed values and back through one stateless default converter shared by the
 * singleton registry. convert asks getConverter, which returns that converter only for types
 * DefaultConverter.supports accepts; other types fall back to a public String constructor or a
 * static valueOf(String). Formatting goes by the value's runtime class, and parsing goes by the
 * requested type.
 */
package app.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Finds the converter for a value type. One default converter handles String, the primitive types
 * and their wrappers, Color (#rrggbb or #rrggbbaa), Font (name-STYLE-size), Point (x,y), Rectangle
 * (x,y,width,height), java.awt.Insets (top,left,bottom,right), enums (constant name) and URL.
 */
public class ConverterRegistry {
    private static final ConverterRegistry INSTANCE = new ConverterRegistry();
    private static final DefaultConverter DEFAULT = new DefaultConverter();

    public static ConverterRegistry getInstance() {
        return INSTANCE;
    }

    public static Converter getDefault() {
        return DEFAULT;
    }

    /** The converter for the given type, or null if there is none. */
    public Converter getConverter(Class type) {
        // A null result is what sends convert down the reflective path. Enum types and primitives
        // other than void count as supported.
        return DefaultConverter.supports(type) ? DEFAULT : null;
    }

    /**
     * Turns text into a value of the given type: through the converter for the type, else through a
     * public constructor taking one String, else through a static valueOf(String).
     *
     * @throws IllegalArgumentException if the type offers none of them or the chosen one fails
     */
    public Object convert(String text, Class type) {
        Converter converter = getConverter(type);
        if (converter != null) {
            // A supported type whose text cannot be read returns null here rather than throwing,
            // because parse catches the error.
            return converter.parse(text, type);
        }
        try {
            try {
                // Only a public constructor is found: BigDecimal, for example, is built from "1.5"
                // this way.
                return type.getConstructor(String.class).newInstance(text);
            } catch (NoSuchMethodException e) {
                Method valueOf = type.getMethod("valueOf", String.class);
                if (!Modifier.isStatic(valueOf.getModifiers())) {
                    // Rethrowing the constructor's NoSuchMethodException reaches the outer catch,
                    // which wraps it. A missing valueOf throws from getMethod and ends there too.
                    throw e;
                }
                return valueOf.invoke(null, text);
            }
        } catch (InvocationTargetException e) {
            // Exceptions thrown by the constructor or valueOf itself are unwrapped, so the cause
            // is the real error, such as a NumberFormatException.
            throw new IllegalArgumentException("Cannot convert \"" + text + "\" to " + type.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot convert \"" + text + "\" to " + type.getName(), e);
        }
    }

    private static final class DefaultConverter implements Converter {

        static boolean supports(Class type) {
            // && binds tighter than ||, so this reads as a primitive other than void, or one of
            // the listed classes, or an enum.
            return type.isPrimitive() && type != Void.TYPE || type == String.class
                    || type == Boolean.class || type == Character.class || type == Byte.class
                    || type == Short.class || type == Integer.class || type == Long.class
                    || type == Float.class || type == Double.class || type == Color.class
                    || type == Font.class || type == Point.class || type == Rectangle.class
                    || type == Insets.class || type == URL.class || enumType(type) != null;
        }

        /** The enum class of type (which may be the class of a constant with a body), or null. */
        private static Class enumType(Class type) {
            // A constant with a body is an anonymous subclass whose isEnum is false, so the walk
            // climbs to its declaring enum. It stops before Enum.class, so Enum itself is not
            // supported.
            for (Class c = type; c != null && c != Enum.class; c = c.getSuperclass()) {
                if (c.isEnum()) {
                    return c;
                }
            }
            return null;
        }

        public String format(Object value, Class type) {
            if (value == null) {
                return null;
            }
            if (value instanceof Color) {
                Color c = (Color) value;
                String s = String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
                // Alpha is appended only when the colour is not opaque: red gives #ff0000, and red
                // at alpha 128 gives #ff000080.
                return c.getAlpha() == 255 ? s : s + String.format("%02x", c.getAlpha());
            }
            if (value instanceof Font) {
                Font f = (Font) value;
                String style = f.isBold() ? (f.isItalic() ? "BOLDITALIC" : "BOLD") : (f.isItalic() ? "ITALIC" : "PLAIN");
                return f.getName() + '-' + style + '-' + f.getSize();
            }
            if (value instanceof Point) {
                Point p = (Point) value;
                return p.x + "," + p.y;
            }
            if (value instanceof Rectangle) {
                Rectangle r = (Rectangle) value;
                return r.x + "," + r.y + "," + r.width + "," + r.height;
            }
            if (value instanceof Insets) {
                Insets i = (Insets) value;
                return i.top + "," + i.left + "," + i.bottom + "," + i.right;
            }
            if (value instanceof Enum) {
                return ((Enum) value).name();
            }
            return value.toString();
        }

        public Object parse(String text, Class type) {
            if (text == null) {
                return null;
            }
            try {
                return parseValue(text, type);
            } catch (RuntimeException | MalformedURLException e) {
                return null;
            }
        }

        private static Object parseValue(String text, Class type) throws MalformedURLException {
            if (type == String.class) {
                return text;
            }
            if (type == Boolean.class || type == Boolean.TYPE) {
                // Boolean.valueOf never fails: any text other than true, in any case, reads as
                // false.
                return Boolean.valueOf(text.trim());
            }
            if (type == Character.class || type == Character.TYPE) {
                // The text is not trimmed, so a single space is a valid character but " a" is not.
                return text.length() == 1 ? Character.valueOf(text.charAt(0)) : null;
            }
            if (type == Byte.class || type == Byte.TYPE) {
                return Byte.valueOf(text.trim());
            }
            if (type == Short.class || type == Short.TYPE) {
                return Short.valueOf(text.trim());
            }
            if (type == Integer.class || type == Integer.TYPE) {
                return Integer.valueOf(text.trim());
            }
            if (type == Long.class || type == Long.TYPE) {
                return Long.valueOf(text.trim());
            }
            if (type == Float.class || type == Float.TYPE) {
                return Float.valueOf(text.trim());
            }
            if (type == Double.class || type == Double.TYPE) {
                return Double.valueOf(text.trim());
            }
            if (type == Color.class) {
                String hex = text.trim();
                if (!hex.startsWith("#") || hex.length() != 7 && hex.length() != 9) {
                    return null;
                }
                long rgba = Long.parseLong(hex.substring(1), 16);
                if (hex.length() == 7) {
                    // Color(int) takes the low 24 bits as rgb with full alpha: #ff8000 gives red
                    // 255, green 128, blue 0.
                    return new Color((int) rgba);
                }
                // With eight digits alpha is the lowest byte: #ff000080 gives red 255, green 0,
                // blue 0, alpha 128.
                return new Color((int) (rgba >> 24) & 0xff, (int) (rgba >> 16) & 0xff,
                        (int) (rgba >> 8) & 0xff, (int) rgba & 0xff);
            }
            if (type == Font.class) {
                return Font.decode(text);
            }
            if (type == URL.class) {
                return new URL(text);
            }
            // Enum types are checked before the comma lists, so only Point, Rectangle, Insets and
            // unsupported types reach numbers.
            Class enumType = enumType(type);
            if (enumType != null) {
                return Enum.valueOf(enumType, text.trim());
            }
            int[] n = numbers(text);
            if (type == Point.class) {
                // A count other than two gives null, as for "1,2,3".
                return n.length == 2 ? new Point(n[0], n[1]) : null;
            }
            if (type == Rectangle.class) {
                return n.length == 4 ? new Rectangle(n[0], n[1], n[2], n[3]) : null;
            }
            if (type == Insets.class) {
                return n.length == 4 ? new Insets(n[0], n[1], n[2], n[3]) : null;
            }
            return null;
        }

        private static int[] numbers(String text) {
            // String.split drops trailing empty parts, so "3,4," still reads as two numbers, while
            // an empty part elsewhere fails parseInt.
            String[] parts = text.split(",");
            int[] n = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                n[i] = Integer.parseInt(parts[i].trim());
            }
            return n;
        }
    }
}
