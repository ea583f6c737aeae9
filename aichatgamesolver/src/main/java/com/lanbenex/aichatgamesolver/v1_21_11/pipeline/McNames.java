package com.lanbenex.aichatgamesolver.v1_21_11.pipeline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.class_1291;
import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_7923;

/**
 * A dictionary of real Minecraft names, read from the game's own registries (items, blocks,
 * effects, entity types). Built on first use and kept once it is non-empty.
 *
 * Two uses:
 *  - {@link #fillGaps}: complete a fill-in-the-blanks pattern ("c_sh_ow") by matching a name
 *    with the same number of words and the same letters where the pattern shows them
 *    (case-insensitive).
 *  - {@link #unscramble}: recover a scramble by comparing the sorted letters of each word.
 *
 * Both return null when they can't settle on a single answer.
 */
public final class McNames {

    private McNames() {}

    private static volatile List<String> names;
    private static volatile Map<String, Set<String>> vocab;

    private static List<String> names() {
        List<String> n = names;
        if (n != null) return n;

        Set<String> out = new LinkedHashSet<>();
        try { for (class_1792 item : class_7923.field_41178) add(out, new class_1799(item).method_7964().getString()); }
        catch (RuntimeException ignored) {}
        try { for (class_2248 block : class_7923.field_41175) add(out, block.method_9518().getString()); }
        catch (RuntimeException ignored) {}
        try { for (class_1291 effect : class_7923.field_41174) add(out, effect.method_5560().getString()); }
        catch (RuntimeException ignored) {}
        try { for (class_1299<?> type : class_7923.field_41177) add(out, type.method_5897().getString()); }
        catch (RuntimeException ignored) {}

        n = List.copyOf(out);
        if (!n.isEmpty()) names = n; // don't cache a pre-load empty result
        return n;
    }

    /** Keep clean real-name shaped strings: letters, spaces, apostrophes, 2-40 chars. */
    private static void add(Set<String> out, String name) {
        if (name == null) return;
        String s = name.strip();
        if (s.length() < 2 || s.length() > 40) return;
        if (!s.matches("[\\p{L}' ]+")) return;
        out.add(s);
    }

    /** Complete the blanks in a fill pattern, or null unless exactly one name fits. */
    public static String fillGaps(String pattern) {
        if (pattern == null) return null;
        String p = pattern.strip();
        if (p.indexOf('_') < 0 && p.indexOf('*') < 0) return null;
        String[] words = p.split("\\s+");
        if (words.length > 5) return null;

        String found = null;
        for (String name : names()) {
            String[] nw = name.split(" ");
            if (nw.length != words.length) continue;
            boolean ok = true;
            for (int i = 0; i < nw.length && ok; i++) ok = fits(words[i], nw[i]);
            if (!ok) continue;
            if (found != null && !found.equalsIgnoreCase(name)) return null; // ambiguous - bail
            found = name;
        }
        return found;
    }

    /** True when the text looks like a word with missing letters ("c_sh_ow"). */
    public static boolean isGapPattern(String text) {
        return text != null && text.indexOf('_') >= 0 && text.strip().split("\\s+").length <= 5;
    }

    /** Whether a proposed answer has the same word count and fills every gap (or exactly
     *  matches each plain word). */
    public static boolean fitsGaps(String pattern, String answer) {
        if (pattern == null || answer == null) return false;
        String[] pw = pattern.strip().split("\\s+");
        String[] aw = answer.strip().split("\\s+");
        if (pw.length != aw.length) return false;
        for (int i = 0; i < pw.length; i++) if (!fits(pw[i], aw[i])) return false;
        return true;
    }

    private static boolean fits(String pat, String word) {
        if (pat.length() != word.length()) return false;
        for (int i = 0; i < pat.length(); i++) {
            char c = pat.charAt(i);
            if (Character.isLetter(c)) {
                if (Character.toLowerCase(c) != Character.toLowerCase(word.charAt(i))) return false;
            } else if (c == '\'') {
                if (word.charAt(i) != '\'') return false;
            }
            // any other gap char ( _ * . ) matches anything
        }
        return true;
    }

    /** Recover a scramble by matching letter *sets* (sorted letters): first as a whole name,
     *  then (failing that) word-by-word against a vocabulary learned from the real names.
     *  Null when neither can settle it uniquely. */
    public static String unscramble(String scrambled) {
        if (scrambled == null) return null;
        String[] words = scrambled.strip().toLowerCase(java.util.Locale.ROOT).split("\\s+");

        String found = null;
        for (String name : names()) {
            String[] nw = name.toLowerCase(java.util.Locale.ROOT).split(" ");
            if (nw.length != words.length) continue;
            boolean ok = true;
            for (int i = 0; i < nw.length && ok; i++) ok = sorted(nw[i]).equals(sorted(words[i]));
            if (!ok) continue;
            if (found != null && !found.equalsIgnoreCase(name)) return null; // two different names share the letters - bail
            found = name;
        }
        if (found != null) return found;

        return unscrambleWords(words); // not a full name - try word by word from the game's words
    }

    /** sorted-letters -> the set of real words that share those letters (case-folded). */
    private static Map<String, Set<String>> vocab() {
        Map<String, Set<String>> v = vocab;
        if (v != null) return v;
        v = new HashMap<>();
        for (String name : names()) {
            for (String w : name.toLowerCase(java.util.Locale.ROOT).split(" ")) {
                if (w.length() < 2) continue;
                v.computeIfAbsent(sorted(w), k -> new TreeSet<>()).add(w);
            }
        }
        if (!v.isEmpty()) vocab = v;
        return v;
    }

    /** Unscramble each word independently; null unless every word resolves to exactly one
     *  known word. Title-cased to match how the game shows names. */
    private static String unscrambleWords(String[] words) {
        List<String> out = new ArrayList<>(words.length);
        for (String w : words) {
            Set<String> m = vocab().get(sorted(w));
            if (m == null || m.size() != 1) return null; // unknown or ambiguous
            String word = m.iterator().next();
            out.add(Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return String.join(" ", out);
    }

    private static boolean sameLettersEachWord(String[] sw, String[] aw) {
        for (int i = 0; i < sw.length; i++)
            if (!sorted(sw[i].toLowerCase(java.util.Locale.ROOT)).equals(
                    sorted(aw[i].toLowerCase(java.util.Locale.ROOT)))) return false;
        return true;
    }

    /** Capitalization when the words don't line up: if the whole scramble (spaces ignored)
     *  uses the answer's letters, capitalize the same letters in the answer; otherwise
     *  title-case each answer word when the scramble had any capitals, or leave it as is. */
    private static String wholeCase(String scrambled, String answer) {
        int[] upper = new int[65536];
        int caps = 0;
        for (char c : scrambled.toCharArray()) {
            if (Character.isUpperCase(c)) { upper[Character.toLowerCase(c)]++; caps++; }
        }
        String low = answer.toLowerCase(java.util.Locale.ROOT);
        if (sorted(scrambled.toLowerCase(java.util.Locale.ROOT).replace(" ", ""))
                .equals(sorted(low.replace(" ", "")))) {
            StringBuilder b = new StringBuilder();
            for (char c : low.toCharArray()) {
                if (upper[c] > 0) { upper[c]--; b.append(Character.toUpperCase(c)); }
                else b.append(c);
            }
            return b.toString();
        }
        if (caps == 0) return answer;
        StringBuilder b = new StringBuilder();
        for (String w : answer.strip().split("\\s+")) {
            if (b.length() > 0) b.append(' ');
            b.append(w.isEmpty() ? w : Character.toUpperCase(w.charAt(0)) + w.substring(1));
        }
        return b.toString();
    }

    private static String sorted(String s) {
        char[] c = s.toCharArray();
        java.util.Arrays.sort(c);
        return new String(c);
    }

    /** The answer with the scramble's capitalization applied, so the submission looks typed.
     *  Word by word when each answer word is the matching scramble word with its letters
     *  permuted; otherwise through {@link #wholeCase}. */
    public static String matchCase(String scrambled, String answer) {
        if (scrambled == null || answer == null) return answer;
        // All-lowercase scramble = no capitalization to mirror; return the answer unchanged.
        if (scrambled.equals(scrambled.toLowerCase(java.util.Locale.ROOT))) return answer;
        String[] sw = scrambled.strip().split("\\s+");
        String[] aw = answer.strip().split("\\s+");
        if (sw.length != aw.length) {
            // Different word counts: fall back to whole-phrase letter matching.
            return wholeCase(scrambled, answer);
        }
        if (!sameLettersEachWord(sw, aw)) return wholeCase(scrambled, answer);
        List<String> out = new ArrayList<>(aw.length);
        for (int i = 0; i < aw.length; i++) {
            if (!sorted(sw[i].toLowerCase(java.util.Locale.ROOT)).equals(sorted(aw[i].toLowerCase(java.util.Locale.ROOT)))) return answer;
            int[] upper = new int[65536];
            for (char c : sw[i].toCharArray()) if (Character.isUpperCase(c)) upper[Character.toLowerCase(c)]++;
            StringBuilder b = new StringBuilder();
            for (char c : aw[i].toLowerCase(java.util.Locale.ROOT).toCharArray()) {
                if (upper[c] > 0) { upper[c]--; b.append(Character.toUpperCase(c)); }
                else b.append(c);
            }
            out.add(b.toString());
        }
        return String.join(" ", out);
    }
}
