package app.draw;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of named configurations (slot or plug-in interface -> implementation, plus style
 * entries); a name it does not know uses the default configuration. The Factory of each
 * configurable drawing is one.
 */
public class ConfigurationRegistry {
    private final Map configurations = new LinkedHashMap();

    private final Map defaultConfiguration = new HashMap();

    public Collection getConfigurations() {
        return Collections.unmodifiableSet(configurations.keySet());
    }

    public void addConfiguration(String name, Map configuration) {
        configurations.put(name, configuration);
    }

    public Map getDefaultConfiguration() {
        return defaultConfiguration;
    }

    /** Fails for a name that was not added. */
    void checkName(String name) {
        if (!configurations.containsKey(name))
            throw new IllegalArgumentException("unknown configuration: " + name);
    }

    /** The configuration of name, the default one for null or an unknown name. */
    Map getConfiguration(String name) {
        Map map = name == null ? null : (Map) configurations.get(name);
        return map != null ? map : defaultConfiguration;
    }

    /** Implementation of a slot in the configuration of name, or null. */
    Object slot(String name, Class type) {
        Object impl = getConfiguration(name).get(type);
        return type.isInstance(impl) ? impl : null;
    }
}
