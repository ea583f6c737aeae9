package com.lanbenex.aichatgamesolver.v26_2.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;

/**
 * Online player names, taken from the client's connection player list. Used to recognise lines that open with a
 * player's name.
 */
public final class OnlinePlayers {
    private OnlinePlayers() {
    }

    /**
     * Chat-routing punctuation or arrows (colon, chevrons, pipe, arrows, triangles). A hyphen counts only when
     * spaced (" - ").
     */
    private static final Pattern SEPARATOR = Pattern.compile("[:»≫>|→➜➤▶►▸⇒]|\\s-\\s");

    /** Lowercased names (at least 3 characters) of all currently-known players; empty when not connected. */
    public static List<String> names() {
        List<String> out = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener conn = mc.getConnection();
        // When not connected this is empty, so spokenByPlayer returns false and nameIn returns
        // null.
        if (conn == null) return out;
        try {
            for (PlayerInfo info : conn.getOnlinePlayers()) {
                String n = info.getProfile().name();
                // Names under 3 characters are never collected, so they can never match.
                if (n != null && n.length() >= 3) out.add(n.toLowerCase(Locale.ROOT));
            }
        } catch (RuntimeException ignored) {
            // Whatever was collected so far is returned.
        }
        return out;
    }

    /**
     * True when the first separator lies within the first 64 characters and an online player's name appears as a
     * whole word in the text up to and including that separator.
     */
    public static boolean spokenByPlayer(String plain) {
        Matcher m = SEPARATOR.matcher(plain);
        // A separator found after index 64 rejects the line, even if a later part would qualify.
        if (!m.find() || m.start() > 64) return false;
        // The head keeps one character from the match: the separator itself, or only the leading
        // space of " - ".
        String head = plain.substring(0, m.start() + 1).toLowerCase(Locale.ROOT);
        // names() re-reads the connection's player list on every call.
        for (String n : names()) {
            if (containsWord(head, n)) return true;
        }
        return false;
    }

    /** The first online player whose name appears as a whole word in {@code text}, or null. */
    public static String nameIn(String text) {
        String low = text.toLowerCase(Locale.ROOT);
        for (String n : names()) {
            if (containsWord(low, n)) return n;
        }
        return null;
    }

    /** Whole-word containment: {@code word} inside {@code text} with non-name characters (or ends) on both sides. */
    private static boolean containsWord(String text, String word) {
        // Searching on from i + 1 finds later occurrences, so a name first seen glued to other
        // letters can still match whole further on.
        for (int i = text.indexOf(word); i >= 0; i = text.indexOf(word, i + 1)) {
            boolean before = i == 0 || !isNameChar(text.charAt(i - 1));
            int end = i + word.length();
            boolean after = end >= text.length() || !isNameChar(text.charAt(end));
            if (before && after) return true;
        }
        return false;
    }

    private static boolean isNameChar(char c) {
        // Underscore counts as part of a name, so "bob_x" does not contain the word "bob".
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
