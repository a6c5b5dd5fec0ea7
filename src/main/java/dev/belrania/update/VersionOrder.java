/*
 * Decides whether one version label is newer by reducing each label to a list of numbers and
 * comparing the lists. numericStem picks the longest dotted digit run, numericParts splits it and
 * drops trailing zeros, and remoteLooksNewer walks both lists, treating missing positions as zero.
 */
package dev.belrania.update;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loose version comparison. Only the longest dotted numeric run in each label is used for
 * comparisons (suffixes ignored).
 */
public final class VersionOrder {

    private static final Pattern NUMERIC_STEM_PATTERN = Pattern.compile("(\\d+(?:\\.\\d+)*)");

    private VersionOrder() {}

    /**
     * Returns true only when the first differing part is strictly greater; equal labels or a blank
     * side give false. Example: remote "v1.10.0-beta" and local "1.9.2" become [1, 10] and [1, 9,
     * 2], and 10 > 9 at the second position gives true.
     */
    public static boolean remoteLooksNewer(String remoteRaw, String localRaw) {
        if (remoteRaw == null || remoteRaw.trim().isEmpty()
                || localRaw == null || localRaw.trim().isEmpty()) {
            return false;
        }
        final List<Long> remote = numericParts(remoteRaw.trim());
        final List<Long> local = numericParts(localRaw.trim());
        final int max = Math.max(remote.size(), local.size());
        for (int i = 0; i < max; i++) {
            final long r = valueAt(remote, i);
            final long l = valueAt(local, i);
            if (r > l) {
                return true;
            }
            if (r < l) {
                return false;
            }
        }
        return false;
    }

    private static List<Long> numericParts(String raw) {
        final String stem = numericStem(raw);

        final List<Long> parts = new ArrayList<>();
        for (String token : stem.split("\\.")) {
            if (token.trim().isEmpty()) {
                parts.add(0L);
                continue;
            }
            parts.add(parseLongSafe(token.trim()));
        }

        // Trimming turns both "1.0.0" and "1" into [1]; the single remaining element is never
        // removed.
        shrinkTrailingZeros(parts);
        return parts.isEmpty() ? singletonZero() : parts;
    }

    private static void shrinkTrailingZeros(List<Long> parts) {
        while (parts.size() > 1 && parts.get(parts.size() - 1) == 0L) {
            parts.remove(parts.size() - 1);
        }
    }

    private static List<Long> singletonZero() {
        final ArrayList<Long> z = new ArrayList<>();
        z.add(0L);
        return z;
    }

    /**
     * Ties in length keep the earlier run, and a label without digits becomes "0". Example:
     * "1.2-rc3" has runs "1.2" and "3", so "1.2" is used.
     */
    private static String numericStem(String raw) {
        final String trimmed = stripVPrefix(raw.trim());

        final Matcher m = NUMERIC_STEM_PATTERN.matcher(trimmed);
        String best = "";
        while (m.find()) {
            final String part = m.group(1);
            if (part.length() > best.length()) {
                best = part;
            }
        }
        return best.length() > 0 ? best : "0";
    }

    private static String stripVPrefix(String s) {
        if (s.length() >= 2 && Character.toLowerCase(s.charAt(0)) == 'v'
                && Character.isDigit(s.charAt(1))) {
            return s.substring(1);
        }
        return s;
    }

    private static long valueAt(List<Long> parts, int idx) {
        return parts.size() > idx ? parts.get(idx) : 0L;
    }

    /**
     * Reads digits up to the first non-digit after the first character and caps them at 12 digits,
     * so "1234567890123456" gives 123456789012. An empty clip gives 0, and any other parse failure
     * returns a fixed large constant.
     */
    private static long parseLongSafe(String digits) {
        int len = digits.length();
        for (int p = 1; p < digits.length(); p++) {
            if (!Character.isDigit(digits.charAt(p))) {
                len = p;
                break;
            }
        }
        String clip = digits.substring(0, len).trim();
        // Overly long segments are cut to their first 12 digits.
        if (clip.length() > 12) {
            clip = clip.substring(0, 12);
        }
        if (clip.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(clip);
        } catch (NumberFormatException ignored) {
            return 288230376151711743L;
        }
    }
}
