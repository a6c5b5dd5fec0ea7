/*
 * Looks up message templates under the messages section of ConfigManager, fills {key} placeholders
 * from alternating key and value arguments, and hands the result to MiniMessageTranslator. Players
 * receive a parsed component or its legacy fallback, while other command senders get the prefixed
 * text rendered to legacy section codes.
 */
package dev.belrania.text;

import dev.belrania.config.ConfigManager;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Sends themed, MiniMessage-styled text resolved from the configuration under {@code messages}.
 */
public final class ConfiguredMessages {

    private final ConfigManager config;

    public ConfiguredMessages(ConfigManager config) {
        this.config = config;
    }

    public void send(Player player, String path, Object... pairs) {
        if (player == null) {
            return;
        }
        final String raw = raw(path);
        MiniMessageTranslator.send(player, interpolate(raw, pairs));
    }

    public void sendPrefixed(Player player, String path, Object... pairs) {
        if (player == null) {
            return;
        }
        final String raw = getPrefix() + raw(path);
        MiniMessageTranslator.send(player, interpolate(raw, pairs));
    }

    /** Prefix-colored notification to players, plain text for console. */
    public void notify(CommandSender viewer, String path, Object... pairs) {
        if (viewer == null) {
            return;
        }
        // Players take the component path through sendPrefixed; other senders cannot, so the same
        // prefixed template is flattened by renderPlain.
        if (viewer instanceof Player player) {
            sendPrefixed(player, path, pairs);
            return;
        }
        final String raw = getPrefix() + raw(path);
        viewer.sendMessage(MiniMessageTranslator.renderPlain(interpolate(raw, pairs)));
    }

    /**
     * Arguments are read as key, value pairs, and an unpaired last argument is ignored. Values
     * pass through String.valueOf, so null becomes the text null. Example: interpolate("Hi
     * {name}", "name", "Ann") gives "Hi Ann".
     */
    public String interpolate(String message, Object... pairs) {
        if (message == null) {
            return "";
        }
        String out = message;
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            final String key = String.valueOf(pairs[i]);
            final String value = String.valueOf(pairs[i + 1]);
            out = out.replace('{' + key + '}', value);
        }
        return out;
    }

    public String raw(String path) {
        return config.getString("", "messages", path);
    }

    private String getPrefix() {
        return config.getString("", "messages", "prefix");
    }
}
