/*
 * Edge realizer that looks up its routing, hit testing and rendering by interface in a named
 * configuration of one shared static registry. It falls back to the base Connector behaviour when
 * a slot is empty or holds an object of another type. Style properties set on an instance shadow
 * the configuration's entry under the same key. The copy constructor carries over the name, user
 * data and style properties, but only the name is streamed.
 */
package app.draw;

import app.io.FormatException;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Generic edge realizer: routing, hit tests and painting come from the plug-ins its named
 * configuration maps to RouteSelector, HitTester and ConnectorRendering.Renderer; its style
 * properties override the configuration's entries.
 */
public class CustomConfiguration extends Connector {
    /**
     * Every instance reads from this one registry, so a configuration added to it is visible to
     * all realizers that name it.
     */
    private static final Factory FACTORY = new Factory();

    private String configuration;

    private Object userData;

    private final Map styleProperties = new HashMap();

    public CustomConfiguration() {
    }

    /**
     * A source of another Connector class leaves the name null, so the realizer uses the default
     * configuration.
     */
    public CustomConfiguration(Connector source) {
        super(source);
        if (source instanceof CustomConfiguration) {
            CustomConfiguration c = (CustomConfiguration) source;
            configuration = c.configuration;
            userData = c.userData;
            styleProperties.putAll(c.styleProperties);
        }
    }

    public Connector createCopy(Connector source) {
        return new CustomConfiguration(source);
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String name) {
        // This throws IllegalArgumentException before any state changes, so a rejected name keeps
        // the old configuration.
        FACTORY.checkName(name);
        configuration = name;
        markDirty();
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object data) {
        userData = data;
    }

    /** Implementation of a plug-in slot, or null. */
    private Object slot(Class type) {
        // A null or unregistered name resolves to the default configuration, and an entry of the
        // wrong type yields null.
        return FACTORY.slot(configuration, type);
    }

    /**
     * Style property set on this realizer, else the configuration's entry.
     */
    public Object getProperty(Object key) {
        // containsKey is used rather than a null check, so a property explicitly set to null still
        // hides the configuration's value.
        if (styleProperties.containsKey(key))
            return styleProperties.get(key);
        return FACTORY.getConfiguration(configuration).get(key);
    }

    public java.util.Set getStyleProperties() {
        return styleProperties.entrySet();
    }

    public void setStyleProperty(String key, Object value) {
        styleProperties.put(key, value);
    }

    public static Factory getFactory() {
        return FACTORY;
    }

    protected byte buildPath(Point2D source, Point2D target) {
        // Without a RouteSelector the path comes from the base routing through RouteSolver.
        RouteSelector selector = (RouteSelector) slot(RouteSelector.class);
        if (selector != null)
            return selector.route(this, points, path, source, target);
        return super.buildPath(source, target);
    }

    public boolean containsPoint(double x, double y) {
        HitTester tester = (HitTester) slot(HitTester.class);
        if (tester != null) {
            // The path is rebuilt first, so the tester sees the current bends rather than a stale
            // path.
            updatePath();
            return tester.hit(this, points, path, x, y);
        }
        return super.containsPoint(x, y);
    }

    public int findSegment(double x, double y) {
        HitTester tester = (HitTester) slot(HitTester.class);
        if (tester != null) {
            updatePath();
            return tester.hitSegmentIndex(this, points, path, x, y);
        }
        return super.findSegment(x, y);
    }

    /** Version 1, the inherited state, then the configuration name (or null). */
    public void writeState(ObjectOutputStream out) throws IOException {
        // This class's own version byte precedes the base class's, and readState must consume both
        // in the same order.
        out.writeByte(1);
        super.writeState(out);
        out.writeObject(configuration);
    }

    public void readState(ObjectInputStream in) throws IOException, ClassNotFoundException {
        if (in.readByte() != 1)
            throw new FormatException();
        super.readState(in);
        // The name read here is not checked against the registry, and an unknown one simply
        // resolves to the default configuration.
        configuration = (String) in.readObject();
    }

    ConnectorRendering.Renderer getRenderer() {
        ConnectorRendering.Renderer renderer = (ConnectorRendering.Renderer) slot(ConnectorRendering.Renderer.class);
        return renderer != null ? renderer : super.getRenderer();
    }

    /** Registry of named configurations (plug-in interface -> implementation, plus style entries). */
    public static class Factory extends ConfigurationRegistry {
    }

    public interface RouteSelector {
        byte route(Connector edge, Context bends, GeneralPath path, Point2D source, Point2D target);
    }

    public interface HitTester {
        boolean hit(Connector edge, Context bends, GeneralPath path, double x, double y);

        int hitSegmentIndex(Connector edge, Context bends, GeneralPath path, double x, double y);
    }
}
