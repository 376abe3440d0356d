/*
 * Node drawing whose containment test, border intersection and painting are delegated to
 * implementations found by slot interface in a named configuration. The configuration lives in one
 * static registry shared by every instance. Each missing slot falls back to Anchor2's own
 * behaviour. Configurations.register stores a configuration and selects it on a realizer. Copies
 * carry over the configuration name, the user data and the style properties.
 */
package app.draw;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Generic node realizer: containment, border intersection and painting come from the
 * implementations that its named configuration maps to the slot interfaces ContainsTest,
 * IntersectionTest, Painter and PlainPainter.
 */
public class GenericNodeRealizer extends Anchor2 {
    /**
     * A single static registry, so a configuration registered once is found by every realizer that
     * names it.
     */
    private static final Factory FACTORY = new Factory();

    private String configuration;

    private Object userData;

    /**
     * LinkedHashMap keeps the style properties in insertion order.
     */
    private final Map styleProperties = new LinkedHashMap();

    public GenericNodeRealizer() {
    }

    public GenericNodeRealizer(Anchor2 source) {
        super(source);
        // Extra state is copied only from another GenericNodeRealizer; from any other Anchor2 the
        // configuration stays null.
        if (source instanceof GenericNodeRealizer) {
            GenericNodeRealizer s = (GenericNodeRealizer) source;
            configuration = s.configuration;
            userData = s.userData;
            // putAll copies the entries, but the property values themselves are shared with the
            // source.
            styleProperties.putAll(s.styleProperties);
        }
    }

    public Anchor2 createCopy() {
        return new GenericNodeRealizer(this);
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String name) {
        FACTORY.checkName(name);
        configuration = name;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object data) {
        userData = data;
    }

    public Set getStyleProperties() {
        // Returns a view of the map, not a copy, so later setStyleProperty calls show through it.
        return styleProperties.entrySet();
    }

    public void setStyleProperty(String key, Object value) {
        styleProperties.put(key, value);
    }

    public void removeStyleProperty(String key) {
        styleProperties.remove(key);
    }

    public void setLocation(Point2D upperLeft) {
        setLocation(upperLeft.getX(), upperLeft.getY());
    }

    public static Factory getFactory() {
        return FACTORY;
    }

    /** Implementation of a slot in the configuration, or null. */
    private Object slot(Class type) {
        // Looked up afresh on each call, so a new configuration name or new registrations take
        // effect on the next call.
        return FACTORY.slot(configuration, type);
    }

    public boolean contains(double x, double y) {
        ContainsTest test = (ContainsTest) slot(ContainsTest.class);
        return test != null ? test.contains(this, x, y) : super.contains(x, y);
    }

    public boolean findIntersection(double x1, double y1, double x2, double y2, Point2D result) {
        IntersectionTest test = (IntersectionTest) slot(IntersectionTest.class);
        return test != null ? test.findIntersection(this, x1, y1, x2, y2, result) : super.findIntersection(x1, y1, x2, y2, result);
    }

    /**
     * The Painter, else the PlainPainter, else the default node paint.
     */
    public void paint(Graphics2D g) {
        // A Painter wins even when a PlainPainter is also configured. The PlainPainter receives
        // the realizer only as an Anchor2.
        Painter painter = (Painter) slot(Painter.class);
        if (painter != null) {
            painter.paint(this, g);
            return;
        }
        PlainPainter plain = (PlainPainter) slot(PlainPainter.class);
        if (plain != null)
            plain.paint(this, g);
        else
            super.paint(g);
    }

    /** Registry of named configurations (slot interface -> implementation). */
    public static class Factory extends ConfigurationRegistry {
    }

    public static class Configurations {
        public static void register(GenericNodeRealizer realizer, String name, Map configuration) {
            // Registering comes before setConfiguration, so the name is already in the registry
            // when setConfiguration checks it.
            FACTORY.addConfiguration(name, configuration);
            realizer.setConfiguration(name);
        }
    }

    /** Containment slot. */
    public interface ContainsTest {
        boolean contains(GenericNodeRealizer realizer, double x, double y);
    }

    /** Border intersection slot. */
    public interface IntersectionTest {
        boolean findIntersection(GenericNodeRealizer realizer, double x1, double y1, double x2, double y2, Point2D result);
    }

    /** Painter slot; its presence enables port painting. */
    public interface Painter {
        void paint(GenericNodeRealizer realizer, Graphics2D g);
    }

    /** One-method painter slot. */
    public interface PlainPainter {
        void paint(Anchor2 realizer, Graphics2D g);
    }
}
