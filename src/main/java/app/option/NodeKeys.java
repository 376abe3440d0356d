/*
 * Stores named option values in the order they were added. Each add method wraps its value in an
 * Item and files it under its name. The getters look the item up by name and return "" or 0 when
 * there is none. Layer reads items through getItem and changes their enabled flag.
 */
package app.option;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Option handler: named, typed option items.
 */
public class NodeKeys {
    private final Map items = new LinkedHashMap();

    public NodeKeys() {
    }

    /** A choice among the values, values[selected] chosen. */
    public Item addChoice(String name, String[] values, int selected) {
        // Only the chosen string is stored, not the list of values; an index outside the array
        // throws ArrayIndexOutOfBoundsException.
        return add(name, values[selected]);
    }

    public Item addInt(String name, int value) {
        return add(name, Integer.valueOf(value));
    }

    public Item addDouble(String name, double value) {
        return add(name, Double.valueOf(value));
    }

    public Item addBool(String name, boolean value) {
        return add(name, Boolean.valueOf(value));
    }

    private Item add(String name, Object value) {
        Item item = new Item(value);
        // Adding a name a second time replaces the earlier item.
        items.put(name, item);
        return item;
    }

    Item getItem(String name) {
        return (Item) items.get(name);
    }

    /** The value as text ("" for no such item). */
    public String getString(String name) {
        Item item = getItem(name);
        return item == null ? "" : String.valueOf(item.value);
    }

    public int getInt(String name) {
        Item item = getItem(name);
        // A value that is not a Number, such as a choice's String or a Boolean, throws
        // ClassCastException here.
        return item == null ? 0 : ((Number) item.value).intValue();
    }

    public double getDouble(String name) {
        Item item = getItem(name);
        return item == null ? 0 : ((Number) item.value).doubleValue();
    }

    /**
     * One option: its value, whether it is enabled, and its attributes.
     */
    public static class Item {
        Object value;

        /**
         * Starts true; Layer.enableOnValue sets it from the source item's value.
         */
        boolean enabled = true;

        private final Map attributes = new HashMap();

        Item(Object value) {
            this.value = value;
        }

        /**
         * Returns the item itself so that calls can be chained after an add method.
         */
        public Item setAttribute(Object key, Object value) {
            attributes.put(key, value);
            return this;
        }
    }
}
