/*
 * Static helpers for the command classes. One resolves a typed name to an online player. The
 * others build and filter tab-completion lists by a case-insensitive prefix, with case folding
 * done in Locale.ENGLISH.
 */
package dev.belrania.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class CommandSupport {

    private CommandSupport() {}

    /**
     * Tries an exact name first, then Bukkit.getPlayer, which also accepts a partial name, then a
     * scan of everyone online. A null or empty probe returns null without any lookup.
     */
    public static Player matchOnlinePlayer(String probe) {
        if (probe == null || probe.isEmpty()) {
            return null;
        }
        Player exact = Bukkit.getPlayerExact(probe);
        if (exact != null) {
            return exact;
        }
        Player loose = Bukkit.getPlayer(probe);
        if (loose != null) {
            return loose;
        }
        // Case-insensitive fallback; ambiguous matches yield null.
        Player ignoreCaseMatch = null;
        for (Player candidate : Bukkit.getOnlinePlayers()) {
            if (candidate.getName().equalsIgnoreCase(probe)) {
                // Entries with the identical name are not counted as a conflict, and only two
                // different spellings return null.
                if (ignoreCaseMatch != null && !ignoreCaseMatch.getName().equals(candidate.getName())) {
                    return null;
                }
                ignoreCaseMatch = candidate;
            }
        }
        return ignoreCaseMatch;
    }

    public static List<String> onlineNameCompletion(String token) {
        List<String> names = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            names.add(online.getName());
        }
        return filterPrefix(names, token);
    }

    public static List<String> filterPrefix(List<String> values, String token) {
        // An empty token returns a fresh copy of all values, so a bare tab lists every candidate.
        if (token == null || token.isEmpty()) {
            return new ArrayList<>(values);
        }
        // Locale.ENGLISH keeps the folding of letters such as "I" the same whatever the server
        // locale is.
        String lower = token.toLowerCase(Locale.ENGLISH);
        List<String> out = new ArrayList<>();
        for (String v : values) {
            // Null entries are skipped, and matches keep their original case and order.
            if (v != null && v.toLowerCase(Locale.ENGLISH).startsWith(lower)) {
                out.add(v);
            }
        }
        return out;
    }
}
