// Stand-in for the host platform's configuration reader: only the members this project calls, plus set for the host.
package kd.bos.util;

import java.util.HashMap;
import java.util.Map;

/** Configuration values set by the host (or JVM system properties); an unset key reads as null. */
public final class ConfigurationUtil {
    private static final Map<String, String> VALUES = new HashMap<>();

    private ConfigurationUtil() {
    }

    public static synchronized void set(String key, String value) {
        if (value == null) {
            VALUES.remove(key);
        } else {
            VALUES.put(key, value);
        }
    }

    public static synchronized String getString(String key) {
        String v = VALUES.get(key);
        return v != null ? v : System.getProperty(key);
    }

    /** null when the key is not configured, else true for "true"/"1". */
    public static Boolean getBoolean(String key) {
        String v = getString(key);
        if (v == null) {
            return null;
        }
        v = v.trim();
        return "true".equalsIgnoreCase(v) || "1".equals(v);
    }
}
