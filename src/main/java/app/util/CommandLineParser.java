/*
 * Parses an argument array into a map of options: each dash argument becomes a Boolean.TRUE flag
 * unless a String value was stored for that key beforehand, and then it takes the following
 * argument as its value. Non-dash arguments are kept as the last key, so value options must be
 * registered with setOption before parse runs.
 */
package app.util;

import java.util.HashMap;
import java.util.Map;

public class CommandLineParser {
    private static final Object SENTINEL = new Object();
    private Map options = new HashMap();
    private String lastKey;

    public void parse(String[] args) {
        lastKey = "";
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // Every argument must be non-empty, because its first character is read without a
            // length check.
            if (arg.charAt(0) == '-') {
                arg = arg.substring(1);

                if (!(options.get(arg) instanceof String)) {
                    options.put(arg, Boolean.TRUE);
                    continue;
                }

                // options registered with a string value take the next argument
                if (++i < args.length) {
                    String val = args[i];
                    // Example: with "o" set to "x", the arguments -o -v store "" for o and step
                    // back so -v is read as its own flag; a trailing -o stores nothing and keeps
                    // "x".
                    if (val.charAt(0) == '-') {
                        --i;
                        options.put(arg, "");
                    } else {
                        options.put(arg, val);
                    }
                }
            } else {
                lastKey = arg;
            }
        }
    }

    public Map getOptions() { return options; }
    public void clearFlag(String key) { options.put(key, Boolean.FALSE); }

    public String getLastKey() { return lastKey; }
    public void setLastKey(String lastKey) { this.lastKey = lastKey; }
    public boolean hasLastKey() { return lastKey != null && lastKey.length() > 0; }

    public void setOption(String key, String value) { options.put(key, value); }
    public boolean getBoolean(String key) {
        Object o = options.get(key);
        return o instanceof Boolean ? ((Boolean) o).booleanValue() : false;
    }
    public String getString(String key) {
        Object o = options.get(key);
        return o instanceof String ? (String) o : "";
    }
    /**
     * Boolean flags count as absent here, because getString yields "" for any non-String value.
     */
    public boolean hasOption(String key) { return !"".equals(getString(key)); }
}
