/*
 * Keeps the settings in a YamlConfiguration held in memory, reading it from the file on load and
 * writing it back on save; each key path is joined with dots into one YAML key. Until load finds
 * the file, reads see an empty configuration and fall back to their defaults.
 */
package dev.belrania.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * ConfigManager over Bukkit's YamlConfiguration, kept in one file of the data folder.
 */
public final class YamlConfigManager implements ConfigManager {

    private final Path file;
    private final String name;
    /**
     * Replaced rather than merged when load finds the file, so values set before load are lost.
     */
    private YamlConfiguration yaml = new YamlConfiguration();

    public YamlConfigManager(Path file, String name) {
        this.file = file;
        this.name = name;
    }

    @Override
    public void load() {
        if (Files.exists(file)) {
            yaml = YamlConfiguration.loadConfiguration(file.toFile());
        }
    }

    /** Writes the file, creating the data folder when it is missing. */
    @Override
    public void save() {
        try {
            yaml.save(file.toFile());
        } catch (IOException e) {
            // An I/O failure is rethrown unchecked with the configuration's name, so callers need
            // no throws clause.
            throw new UncheckedIOException("Could not save " + name, e);
        }
    }

    @Override
    public void setIfAbsent(Object value, String... path) {
        // isSet is true for any value stored at the key, so a value an admin wrote, even false, is
        // kept.
        if (!yaml.isSet(key(path))) {
            yaml.set(key(path), value);
        }
    }

    @Override
    public boolean getBoolean(boolean def, String... path) {
        return yaml.getBoolean(key(path), def);
    }

    @Override
    public String getString(String def, String... path) {
        return yaml.getString(key(path), def);
    }

    private static String key(String... path) {
        return String.join(".", path);
    }
}
