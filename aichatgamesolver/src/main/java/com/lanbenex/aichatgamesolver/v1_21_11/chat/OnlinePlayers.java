package com.lanbenex.aichatgamesolver.v1_21_11.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;

/**
 * Connected players from the client tab list, used to recognize player names in plain chat text.
 */
public final class OnlinePlayers {

    private OnlinePlayers() {
    }

    /**
     * Any one of these characters, or a hyphen with whitespace on both sides. The first match ends
     * the speaker part of the line.
     */
    private static final Pattern SEPARATOR = Pattern.compile("[:»≫>|→➜➤▶►▸⇒]|\\s-\\s");

    /** Lowercase names (at least 3 characters) of everyone currently online, from the tab list. */
    public static List<String> names() {
        List<String> out = new ArrayList<>();
        class_310 client = class_310.method_1551();
        class_634 conn = client.method_1562();
        // When not connected, the result is an empty list, so no name can ever match.
        if (conn == null) {
            return out;
        }
        try {
            for (class_640 info : conn.method_2880()) {
                String n = info.method_2966().name();
                // Names under 3 characters are dropped and therefore never match.
                if (n != null && n.length() >= 3) {
                    out.add(n.toLowerCase(Locale.ROOT));
                }
            }
        } catch (RuntimeException ignored) {
            // tab list not available
        }
        return out;
    }

    /**
     * Best-effort "this line came from another player": an online player's name appears as a
     * whole word before the first chat separator, and that separator lies within the line's head
     * (a speaker appears at the start; this also guards against names embedded in item listings
     * such as "Shulker Kit [16x Shulker ...]").
     */
    public static boolean spokenByPlayer(String plain) {
        Matcher m = SEPARATOR.matcher(plain);
        // A line with no separator, or with its first separator starting after the head, is never
        // treated as player chat.
        if (!m.find() || m.start() > PM_GUARD_HEAD) {
            return false;
        }
        // The head keeps the separator's first character (only the leading space for " - ").
        // Lowercasing on both sides makes the match case-insensitive.
        String head = plain.substring(0, m.start() + 1).toLowerCase(Locale.ROOT);
        for (String n : names()) {
            if (containsWord(head, n)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The online player named anywhere in {@code text}, matched as a whole word.
     *
     * @return the matched online name, or {@code null} if none appears
     */
    public static String nameIn(String text) {
        String low = text.toLowerCase(Locale.ROOT);
        for (String n : names()) {
            if (containsWord(low, n)) {
                return n;
            }
        }
        return null;
    }

    /**
     * The first separator must start at or before this index.
     */
    private static final int PM_GUARD_HEAD = 64;

    private static boolean containsWord(String text, String word) {
        // Every occurrence is tried, so a failed hit inside a longer word does not hide a later
        // whole word. For "bob" in "bobby bob", the hit at 0 fails and the hit at 6 succeeds.
        for (int i = text.indexOf(word); i >= 0; i = text.indexOf(word, i + 1)) {
            boolean before = i == 0 || !isNameChar(text.charAt(i - 1));
            int end = i + word.length();
            boolean after = end >= text.length() || !isNameChar(text.charAt(end));
            if (before && after) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNameChar(char c) {
        // Underscores count as part of a name, so "bob_x" does not contain the word "bob".
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
