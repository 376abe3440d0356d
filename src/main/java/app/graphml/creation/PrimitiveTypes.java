/*
 * Provides writer and reader pairs for String, Boolean and the six numeric wrapper types, each
 * mapping one value to an element in a fixed primitives namespace whose text holds the value.
 * ValueSerializer writes a start tag, the formatted text and an end tag. On reading, it matches
 * events by local name and namespace, takes the element's single text child and hands it to the
 * subclass's parse. NumberSerializer adds the value type and turns parse failures into
 * DeserializationException. The Class objects for the value types are loaded on first use and kept
 * in static fields.
 */
package app.graphml.creation;

import app.graphml.deserial.DeserializationContext;
import app.graphml.deserial.DeserializationEvent;
import app.graphml.deserial.DeserializationException;
import app.graphml.deserial.DeserializationListener;
import app.graphml.serialize.AbstractValueWriter;
import app.graphml.serialize.GraphModel;
import app.graphml.serialize.SerializationException;
import app.graphml.serialize.XmlWriter;

import org.w3c.dom.Node;

/**
 * A collection of classes that are able to serialize primitive values and to
 * create primitive value instances upon parsing as well.
 */
class PrimitiveTypes {

    /** Lazy load field. */
    static Class StringClass;

    /** Lazy load field. */
    static Class BooleanClass;

    /** Lazy load field. */
    static Class ByteClass;

    /** Lazy load field. */
    static Class ShortClass;

    /** Lazy load field. */
    static Class IntegerClass;

    /** Lazy load field. */
    static Class LongClass;

    /** Lazy load field. */
    static Class FloatClass;

    /** Lazy load field. */
    static Class DoubleClass;


    private PrimitiveTypes() {
        // not intended to be instantiated
    }


    /**
     * A ClassNotFoundException becomes NoClassDefFoundError; every name passed here is a java.lang
     * class.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }


    /**
     * Strings map to the String element; null is written as empty text and read back as "", so
     * null does not survive a round trip.
     */
    static final class StringSerializer extends ValueSerializer {

        StringSerializer() {
            super("String");
        }

        String format(Object value) {
            return value == null ? "" : (String) value;
        }

        /**
         * The String class is looked up once and then reused from StringClass.
         */
        protected Class getValueType(GraphModel model) {
            return PrimitiveTypes.StringClass == null ?
              PrimitiveTypes.StringClass =
                PrimitiveTypes.loadClass("java.lang.String") :
              PrimitiveTypes.StringClass;
        }

        Object parse(String name, String content)
          throws DeserializationException {
            // The text is returned as is, surrounding whitespace included.
            return content; 
        }

    }

    /**
     * Written as Double, with "0.0" for null; the Double(String) constructor trims whitespace and
     * accepts forms such as "1e3" or "NaN".
     */
    static final class DoubleSerializer extends NumberSerializer {

        DoubleSerializer() {
            super(PrimitiveTypes.DoubleClass == null ?
              PrimitiveTypes.DoubleClass =
                PrimitiveTypes.loadClass("java.lang.Double") :
              PrimitiveTypes.DoubleClass, "Double", false);
        }

        Number parseNumber(String content)
          throws NumberFormatException {
            return new Double(content);
        }

    }

    /**
     * The element name is Single, so a Float 2.5 is written as <Single>2.5</Single>.
     */
    static final class FloatSerializer extends NumberSerializer {

        FloatSerializer() {
            super(PrimitiveTypes.FloatClass == null ?
              PrimitiveTypes.FloatClass =
                PrimitiveTypes.loadClass("java.lang.Float") :
              PrimitiveTypes.FloatClass, "Single", false);
        }

        Number parseNumber(String content)
          throws NumberFormatException {
            return new Float(content);
        }

    }

    /**
     * Written as Int64; the Long constructor rejects surrounding whitespace and values outside the
     * long range.
     */
    static final class LongSerializer extends NumberSerializer {

        LongSerializer() {
            super(PrimitiveTypes.LongClass == null ?
              PrimitiveTypes.LongClass =
                PrimitiveTypes.loadClass("java.lang.Long") :
              PrimitiveTypes.LongClass, "Int64", true);
        }

        Number parseNumber(String content)
          throws NumberFormatException {
            return new Long(content);
        }

    }

    /**
     * Written as Int32; text such as "2147483648" is beyond the int range, so reading it fails.
     */
    static final class IntegerSerializer extends NumberSerializer {

        IntegerSerializer() {
            super(PrimitiveTypes.IntegerClass == null ?
              PrimitiveTypes.IntegerClass =
                PrimitiveTypes.loadClass("java.lang.Integer") :
              PrimitiveTypes.IntegerClass, "Int32", true);
        }

        Number parseNumber(String content)
          throws NumberFormatException {
            return new Integer(content);
        }

    }

    /**
     * Int16 holds -32768 to 32767, so "40000" fails to read.
     */
    static final class ShortSerializer extends NumberSerializer {

        ShortSerializer() {
            super(PrimitiveTypes.ShortClass == null ?
              PrimitiveTypes.ShortClass =
                PrimitiveTypes.loadClass("java.lang.Short") :
              PrimitiveTypes.ShortClass, "Int16", true);
        }

        Number parseNumber(String content)
          throws NumberFormatException {
            return new Short(content);
        }

    }

    /**
     * Written as SByte, the signed range -128 to 127, so "200" fails to read.
     */
    static final class ByteSerializer extends NumberSerializer {

        ByteSerializer() {
            super(PrimitiveTypes.ByteClass == null ? 
              PrimitiveTypes.ByteClass = 
                PrimitiveTypes.loadClass("java.lang.Byte") : 
              PrimitiveTypes.ByteClass, "SByte", true);
        }

        Number parseNumber(String content)
          throws NumberFormatException {
            return new Byte(content);
        }

    }

    /**
     * Only a value equal to Boolean.TRUE is written as true; null or any other object is written
     * as false.
     */
    static final class BooleanSerializer extends ValueSerializer {

        BooleanSerializer() {
            super("Boolean");
        }

        protected Class getValueType(GraphModel model) {
            return PrimitiveTypes.BooleanClass == null ? 
              PrimitiveTypes.BooleanClass = 
                PrimitiveTypes.loadClass("java.lang.Boolean") : 
              PrimitiveTypes.BooleanClass;
        }

        String format(Object obj) {
            return Boolean.TRUE.equals(obj) ? "true" : "false";
        }

        Object parse(String name, String content)
          throws DeserializationException {
            // The match is exact and case-sensitive: "True", " true" or "1" all read as FALSE,
            // never as an error.
            return "true".equals(content) ? Boolean.TRUE : Boolean.FALSE;
        }

    }


    private static abstract class ValueSerializer
      extends AbstractValueWriter
      implements DeserializationListener {

        private static final String NAMESPACE =
          "http://www.yworks.com/xml/yfiles-common/markup/primitives/2.0";

        private final String elementName;

        /**
         * elementName is the local name that is both written and matched on.
         */
        ValueSerializer(String name) {
            elementName = name;
        }

        /**
         * Writes <name>text</name> in NAMESPACE, so an Integer 7 becomes an Int32 element holding
         * "7".
         */
        public void writeValue(Object obj, XmlWriter writer, GraphModel context)
          throws SerializationException {
            writer.writeStartElement(elementName, ValueSerializer.NAMESPACE);
            writer.writeText(format(obj));
            writer.writeEndElement();
        }

        abstract String format(Object obj); 


        /**
         * Events for other elements are left unchanged; a matching event always gets the parsed
         * value, even FALSE or "".
         */
        public void handle(DeserializationEvent event)
          throws DeserializationException {
            if (matchesElement(event)) {
                Object value = readNode(event.getNode(), event.getContext());
                event.setValue(value);
            }
        }

        /**
         * The element must hold at most one text node, and comments are skipped. A second text
         * node or any other child type is rejected, so text split by a comment such as
         * "1<!--c-->2" fails. An element without text holds the empty text that format writes
         * for null or "".
         */
        Object readNode(Node node, DeserializationContext context)
          throws DeserializationException {
            Node child = null;
            for (Node item = node.getFirstChild(); item != null;
              item = item.getNextSibling()) {
                switch (item.getNodeType()) {
                    case Node.TEXT_NODE:
                        if (child == null) child = item;
                        else {
                            throw new DeserializationException(
                              "Invalid content for " + node.getNodeName() + ".");
                        }
                        break;
                    case Node.COMMENT_NODE:
                        break;
                    default:
                        throw new DeserializationException(
                          "Invalid content for " + node.getNodeName() + ".");
                }
            }
            if (child != null) {
                return parse(node.getNodeName(), child.getNodeValue());
            } else {
                return parse(node.getNodeName(), "");
            }
        }

        abstract Object parse(String name, String content)
          throws DeserializationException; 

        boolean matchesElement(DeserializationEvent event) {
            Node node = event.getNode();
            // The element is matched by local name and namespace, so any prefix is accepted.
            return !(node == null || node.getNodeType() != Node.ELEMENT_NODE) &&
              elementName.equals(node.getLocalName()) &&
              ValueSerializer.NAMESPACE.equals(node.getNamespaceURI());
        }

    }

    /**
     * Keeps the value type handed in by each subclass for getValueType, and the text written for
     * null: "0" for integer types and "0.0" for Float and Double, so null reads back as zero.
     */
    private static abstract class NumberSerializer extends ValueSerializer {

        private final Class valueType;

        private final String zeroValue;

        NumberSerializer(Class type, String elementName, boolean isIntegerType) {
            super(elementName);
            this.valueType = type;
            this.zeroValue = isIntegerType ? "0" : "0.0";
        }

        protected Class getValueType(GraphModel context) {
            return valueType;
        }

        /**
         * A non-null number is written with toString, so a Double 1.0 gives "1.0".
         */
        String format(Object obj) {
            try {
                return obj == null ? zeroValue : obj.toString();
            } catch (NumberFormatException e) {
                throw e;
            }
        }

        /**
         * The element's name goes into the message: an unprefixed Int32 holding "abc" fails with
         * "Invalid content for Int32: abc", and an empty numeric element fails the same way.
         */
        Object parse(String name, String content)
          throws DeserializationException {
            try {
                return parseNumber(content);
            } catch (NumberFormatException ex) {
                throw new DeserializationException(
                  "Invalid content for " + name + ": " + content);
            }
        }

        /**
         * Each subclass parses with its wrapper type's String constructor.
         */
        abstract Number parseNumber(String content)
          throws NumberFormatException;

    }

}
