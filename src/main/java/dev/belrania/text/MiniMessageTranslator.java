/*
 * Turns MiniMessage markup into chat output for players. send looks up the server's own
 * MiniMessage and Player.sendMessage(Component) by reflection, caches them in volatile statics,
 * and sends a parsed component. When the lookup or the call fails, it sends a legacy string from
 * the nested converter instead, and that converter also backs renderPlain for non-player output.
 * component() parses with the bundled MiniMessage for callers that work with that Component type.
 */
package dev.belrania.text;

import dev.belrania.libs.kyori.adventure.text.Component;
import dev.belrania.libs.kyori.adventure.text.minimessage.MiniMessage;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

/**
 * Delivers MiniMessage templates to players, sending a component when the server exposes
 * {@code Player#sendMessage(Component)} and falling back to section-symbol legacy text otherwise.
 */
public final class MiniMessageTranslator {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private MiniMessageTranslator() {}

    /**
     * Renders MiniMessage markup to a section-symbol legacy string; unknown tags are stripped.
     */
    public static String renderPlain(String minimessageTemplate) {
        return LegacySectionColors.miniToLegacySections(minimessageTemplate);
    }

    private static final Pattern SIMPLE_TAG_PATTERN = Pattern.compile("</?[^>]+>");

    /**
     * Null means not yet resolved or that the last attempt failed; a non-null value is published
     * only after the two server fields below have been set.
     */
    private static volatile Method SEND_COMPONENT;
    /**
     * The server's own MiniMessage and its deserialize method: the server's sendMessage takes its
     * own Component class, not the relocated one bundled here.
     */
    private static volatile Object SERVER_MINI_MESSAGE;
    private static volatile Method SERVER_DESERIALIZE;

    public static void send(Player player, String minimessageTemplate) {
        if (player == null || minimessageTemplate == null) {
            return;
        }
        Method invoker = sendComponentMethodCached();
        if (invoker != null) {
            try {
                invoker.invoke(player, SERVER_DESERIALIZE.invoke(SERVER_MINI_MESSAGE, minimessageTemplate));
                return;
            } catch (Throwable ignored) {
                // Clearing the cache makes the next send repeat the reflective lookup, while this
                // message falls through to the legacy string below.
                SEND_COMPONENT = null;
            }
        }
        player.sendMessage(renderPlain(minimessageTemplate));
    }

    /**
     * Synchronized so concurrent first sends resolve and assign the three statics together. When
     * any class or method is missing, the cache stays null and the lookup is attempted again on
     * the next call.
     */
    private static synchronized Method sendComponentMethodCached() {
        Method hit = SEND_COMPONENT;
        if (hit != null) {
            return hit;
        }
        try {
            Class<?> serverMiniMessage = Class.forName("net.kyori.adventure.text.minimessage.MiniMessage");
            SERVER_MINI_MESSAGE = serverMiniMessage.getMethod("miniMessage").invoke(null);
            SERVER_DESERIALIZE = serverMiniMessage.getMethod("deserialize", Object.class);
            hit = Player.class.getMethod("sendMessage", Class.forName("net.kyori.adventure.text.Component"));
        } catch (Throwable ignored) {
            hit = null;
        }
        SEND_COMPONENT = hit;
        return SEND_COMPONENT;
    }

    /**
     * Parses MiniMessage markup into a component.
     */
    public static Component component(String minimessageTemplate) {
        return MM.deserialize(minimessageTemplate);
    }

    private static final class LegacySectionColors {

        /**
         * Insertion order fixes the replacement order; no key is a substring of another, so the
         * order does not change the output.
         */
        private static final Map<String, String> REPLACEMENTS = replacements();

        private static Map<String, String> replacements() {
            final Map<String, String> shared = new LinkedHashMap<>();
            shared.put("<black>", "§0");
            shared.put("<dark_blue>", "§1");
            shared.put("<dark_green>", "§2");
            shared.put("<dark_aqua>", "§3");
            shared.put("<dark_red>", "§4");
            shared.put("<dark_purple>", "§5");
            shared.put("<gold>", "§6");
            shared.put("<gray>", "§7");
            shared.put("<dark_gray>", "§8");
            shared.put("<blue>", "§9");
            shared.put("<green>", "§a");
            shared.put("<aqua>", "§b");
            shared.put("<red>", "§c");
            shared.put("<light_purple>", "§d");
            shared.put("<yellow>", "§e");
            shared.put("<white>", "§f");
            shared.put("<bold>", "§l");
            shared.put("<italic>", "§o");
            shared.put("<underlined>", "§n");
            shared.put("<strikethrough>", "§m");
            shared.put("<obfuscated>", "§k");
            shared.put("<reset>", "§r");
            return shared;
        }

        /**
         * Each known opening tag becomes its section code and its matching closing tag is deleted;
         * then anything else shaped like a tag is removed. Example: "<red>Hi</red>
         * <hover:show_text:x>you</hover>" gives "§cHi you". Text such as "1 < 2 > 0" also loses
         * the span between the angle brackets, leaving "1  0".
         */
        private static String miniToLegacySections(String minimessageTemplate) {
            String s = minimessageTemplate;
            for (Map.Entry<String, String> e : REPLACEMENTS.entrySet()) {
                s = s.replace(e.getKey(), e.getValue());
                s = s.replace(e.getKey().replace("<", "</"), "");
            }
            s = SIMPLE_TAG_PATTERN.matcher(s).replaceAll("");
            return s;
        }
    }

}
