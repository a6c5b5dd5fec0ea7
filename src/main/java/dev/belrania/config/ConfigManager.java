package dev.belrania.config;

/**
 * The plug-in's settings. A key path's parts are joined with dots, e.g. "messages", "prefix" is
 * messages.prefix.
 */
public interface ConfigManager {

    /** Reads the settings from their file when it exists. */
    void load();

    void save();

    /** Sets the value only when the key has none yet, so an admin's value stays. */
    void setIfAbsent(Object value, String... path);

    boolean getBoolean(boolean def, String... path);

    String getString(String def, String... path);
}
