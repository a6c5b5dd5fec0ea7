/*
 * Checks Modrinth for a newer release and logs a notice when one exists. checkAsync reads the
 * update-checker settings, settles the project slug and download page, and schedules probe off the
 * main thread. probe fetches the first listed version number, compares it with the local build
 * version through VersionOrder, and hands the log message back to the server thread. A failure
 * during the check is logged at fine level and otherwise ignored.
 */
package dev.belrania.update;

import dev.belrania.BuildProps;
import dev.belrania.config.ConfigManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Optional Modrinth check; purely informational. Runs asynchronously after a short delay.
 */
public final class ModrinthUpdateNotifier {

    private static final Pattern VERSION_NUMBER_PATTERN =
            Pattern.compile("\"version_number\"\\s*:\\s*\"([^\"]+)\"");

    private ModrinthUpdateNotifier() {}

    public static void checkAsync(JavaPlugin plugin, ConfigManager configManager) {
        if (!configManager.getBoolean(true, "update-checker", "enabled")) {
            return;
        }

        final String configuredSlug = configManager.getString(
                "belrania", "update-checker", "modrinth-project-slug");
        // A configured slug that is blank or invalid falls back to "belrania".
        final String slug = sanitizeSlug(configuredSlug);
        // A blank download-page-url setting is replaced by the project page for the settled slug.
        String downloadPage = configManager.getString("", "update-checker", "download-page-url").trim();
        if (downloadPage.isEmpty()) {
            downloadPage = "https://modrinth.com/plugin/" + slug;
        }
        final String finalDownloadPage = downloadPage;
        final Runnable worker = () -> probe(plugin, slug, finalDownloadPage);
        try {
            // 80 ticks is about four seconds at the normal 20 ticks per second. If the scheduler
            // call throws, a daemon thread runs the check at once, so it cannot keep the JVM alive
            // on shutdown.
            Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, worker, 80L);
        } catch (Throwable ignored) {
            final Thread t = new Thread(worker, "belrania-modrinth-update");
            t.setDaemon(true);
            t.start();
        }
    }

    private static void probe(JavaPlugin plugin, String slug, String downloadPage) {
        try {
            final String remote = fetchLatestVersion(slug);
            // The version from BuildProps wins; the plugin description is used only when that
            // value is blank or unknown.
            final String local = sanitizeLocal(BuildProps.VERSION, safePluginVersion(plugin));

            final String remoteNorm = normalize(remote);
            if (remoteNorm == null || remoteNorm.isEmpty()) {
                return;
            }
            if (!VersionOrder.remoteLooksNewer(remoteNorm, local)) {
                return;
            }

            final Runnable announce = () -> plugin.getLogger().info(
                    "[BelraNia] A newer release is available on Modrinth (" + remoteNorm
                            + " vs " + local + "). Downloads: " + downloadPage);

            // The logger call is moved to the main thread with runTask rather than issued from the
            // async worker.
            Bukkit.getScheduler().runTask(plugin, announce);
        } catch (final Exception exception) {
            plugin.getLogger().fine(
                    "[BelraNia] Update check skipped: " + exception.getMessage());
        }
    }

    private static String safePluginVersion(JavaPlugin plugin) {
        try {
            return plugin.getDescription().getVersion();
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    private static String sanitizeLocal(String propsVersion, String descVersion) {
        String v = normalize(propsVersion);
        if (v == null || v.isEmpty() || "unknown".equalsIgnoreCase(v)) {
            v = normalize(descVersion);
        }
        return v == null ? "unknown" : v;
    }

    private static String normalize(String s) {
        if (s == null) {
            return null;
        }
        final String trimmed = s.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Keeps the slug usable in the API path. An 8-character alphanumeric value containing
     * uppercase letters is returned untouched, since lowercasing would alter it. Anything else is
     * lowercased and must start with a letter or digit and hold at most 127 characters of letters,
     * digits, dots, underscores or hyphens. Examples: "AbCd1234" stays, "My-Plugin" becomes
     * "my-plugin", and "my plugin" falls back to "belrania".
     */
    private static String sanitizeSlug(String raw) {
        if (raw == null) {
            return "belrania";
        }
        final String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return "belrania";
        }

        if (trimmed.length() == 8 && trimmed.matches("[A-Za-z0-9]{8}")) {
            if (!trimmed.equals(trimmed.toLowerCase(Locale.ROOT))) {
                return trimmed;
            }
        }

        final String lower = trimmed.toLowerCase(Locale.ENGLISH);
        if (!lower.matches("[a-z0-9][a-z0-9._-]{0,126}")) {
            return "belrania";
        }
        return lower.isEmpty() ? "belrania" : lower;
    }

    /**
     * Only the first version_number in each response is taken, and it is found by regex rather
     * than by a JSON parser. The first query restricts loaders to a URL-encoded JSON array of
     * server platforms. If that yields no match, including when httpGet returned an empty body,
     * the unfiltered list is tried; null means neither query matched.
     */
    private static String fetchLatestVersion(String slug) throws Exception {
        final String encodedLoaders =
                URLEncoder.encode("[\"paper\",\"spigot\",\"bukkit\",\"purpur\",\"folia\"]",
                        StandardCharsets.UTF_8.name());
        final String narrowedUrl =
                "https://api.modrinth.com/v2/project/" + slug + "/version?limit=12&loaders=" + encodedLoaders;
        final String json = httpGet(narrowedUrl);
        final Matcher m = VERSION_NUMBER_PATTERN.matcher(json);
        final String hit = m.find() ? m.group(1).trim() : null;
        if (hit != null && !hit.isEmpty()) {
            return hit;
        }

        final String fallbackUrl =
                "https://api.modrinth.com/v2/project/" + slug + "/version?limit=12";
        final String fallbackJson = httpGet(fallbackUrl);
        final Matcher fallbackMatcher = VERSION_NUMBER_PATTERN.matcher(fallbackJson);
        return fallbackMatcher.find() ? fallbackMatcher.group(1).trim() : null;
    }

    private static String httpGet(String urlString) throws Exception {
        final HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        conn.setConnectTimeout(12_000);
        conn.setReadTimeout(12_000);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "BelraNia/ModrinthUpdateNotifier");
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(true);
        try {
            conn.connect();
            final int statusCode = conn.getResponseCode();
            final boolean okCode = statusCode >= 200 && statusCode < 300;
            // Error responses are still read to the end and then discarded, so a non-2xx status
            // yields an empty string. If the error stream is null, getInputStream is called anyway
            // and may throw, which probe catches.
            final InputStream stream = okCode ? conn.getInputStream() : conn.getErrorStream();
            final InputStream src = stream != null ? stream : conn.getInputStream();
            if (src == null) {
                return "";
            }
            try (BufferedReader br = new BufferedReader(new InputStreamReader(src, StandardCharsets.UTF_8))) {
                final StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append('\n');
                }
                final String body = sb.toString();
                return okCode ? body : "";
            }
        } finally {
            conn.disconnect();
        }
    }
}
