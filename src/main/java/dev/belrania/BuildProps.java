/*
 * Reads build metadata from the belrania.properties resource on the classpath and exposes it as
 * two constants that are set when the class initializes. Each constant calls loadBundle again. A
 * missing resource, an I/O error or a value that is not a number leaves the constant at its
 * default.
 */
package dev.belrania;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Loaded from bundled {@code belrania.properties}. */
public final class BuildProps {

    /**
     * Yields "dev" when the resource or the key is missing.
     */
    public static final String VERSION = read("plugin.version", "dev");
    /** bStats plugin id; {@code 0} when not set, which leaves metrics off. */
    public static final int BSTATS_ID = readInt("bstats.plugin.id", 0);

    private BuildProps() {}

    private static String read(String key, String def) {
        Properties p = loadBundle();
        // When the resource cannot be read, p is null and the default is used directly.
        String v = p != null ? p.getProperty(key, def) : def;
        return v == null ? def : v;
    }

    private static int readInt(String key, int def) {
        Properties p = loadBundle();
        if (p == null) {
            return def;
        }
        try {
            // For example, "12345" becomes 12345, while "abc" or " 12" throws, which returns 0.
            return Integer.parseInt(p.getProperty(key, String.valueOf(def)));
        } catch (NumberFormatException ignored) {
            return def;
        }
    }

    private static Properties loadBundle() {
        // getResourceAsStream returns null when the resource is not bundled, and
        // try-with-resources closes the stream after loading.
        try (InputStream in = BuildProps.class.getClassLoader().getResourceAsStream("belrania.properties")) {
            if (in == null) {
                return null;
            }
            Properties props = new Properties();
            props.load(in);
            return props;
        } catch (IOException ignored) {
            return null;
        }
    }
}
