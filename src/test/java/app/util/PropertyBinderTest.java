/*
 * Copies bean properties of Style to and from a map of strings under short aliases, using
 * PropertyBinder and the default ConverterRegistry. The tests cover a full round trip, map values
 * that cannot be converted, and a change listener that sets properties by alias. They also check
 * that binding a property without a setter fails.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PropertyBinderTest {

    public enum Shape { RECT, ELLIPSE }

    /**
     * A bean with four read-write properties plus readOnly, which has only a getter. The defaults
     * 1, black, RECT and none are what the failure test expects to survive.
     */
    public static class Style {
        private int width = 1;
        private Color color = Color.BLACK;
        private Shape shape = Shape.RECT;
        private String label = "none";

        public int getWidth() { return width; }
        public void setWidth(int width) { this.width = width; }
        public Color getColor() { return color; }
        public void setColor(Color color) { this.color = color; }
        public Shape getShape() { return shape; }
        public void setShape(Shape shape) { this.shape = shape; }
        public String getLabel() { return label; }
        public void setLabel(String label) { this.label = label; }
        public String getReadOnly() { return "r"; }
    }

    /**
     * Binds width, color, shape and label under the aliases w, c, s and l. Each call builds a new
     * binder.
     */
    private static PropertyBinder binder() throws IntrospectionException {
        PropertyBinder b = new PropertyBinder(Style.class);
        b.bindProperty("width", "w");
        b.bindProperty("color", "c");
        b.bindProperty("shape", "s");
        b.bindProperty("label", "l");
        return b;
    }

    @Test
    void copiesPropertiesIntoAStringMapAndBack() throws Exception {
        Style in = new Style();
        in.setWidth(12);
        in.setColor(new Color(255, 0, 16, 128));
        in.setShape(Shape.ELLIPSE);
        in.setLabel("a b");
        Map map = new HashMap();
        binder().toMap(in, map, ConverterRegistry.getDefault());
        // Width is written as its decimal text and the enum by its constant name. Color is only
        // checked through the round trip, alpha 128 included.
        assertEquals("12", map.get("w"));
        assertEquals("ELLIPSE", map.get("s"));

        Style out = new Style();
        binder().fromMap(out, map, ConverterRegistry.getDefault());
        assertEquals(12, out.getWidth());
        assertEquals(new Color(255, 0, 16, 128), out.getColor());
        assertEquals(Shape.ELLIPSE, out.getShape());
        assertEquals("a b", out.getLabel());
    }

    @Test
    void missingOrUnreadableValuesLeaveTheBeanAsItIs() throws Exception {
        Map map = new HashMap();
        // wide is not an int, TRIANGLE is not a Shape constant, and c is absent, so each of the
        // three properties keeps its default.
        map.put("w", "wide");
        map.put("s", "TRIANGLE");
        Style out = new Style();
        binder().fromMap(out, map, ConverterRegistry.getDefault());
        assertEquals(1, out.getWidth());
        assertEquals(Shape.RECT, out.getShape());
        assertEquals(Color.BLACK, out.getColor());
    }

    @Test
    void listenerSetsTheAliasedPropertyAndIgnoresOthers() throws Exception {
        Style bean = new Style();
        PropertyBinder b = binder();
        var listener = b.listenerFor(bean, new HashMap(), ConverterRegistry.getDefault());
        // Events are matched by alias: w sets width to 7. The event named width, the bean's own
        // property name, is ignored, so 9 never lands.
        listener.propertyChange(new PropertyChangeEvent(this, "w", null, "7"));
        listener.propertyChange(new PropertyChangeEvent(this, "width", null, "9"));
        assertEquals(7, bean.getWidth());
    }

    @Test
    void propertyWithoutSetterCannotBeBound() {
        // Binding needs a setter, so readOnly fails when it is bound.
        assertThrows(IntrospectionException.class,
                () -> new PropertyBinder(Style.class).bindProperty("readOnly", "r"));
    }
}
