package com.lanbenex.aichatgamesolver.v26_3.pipeline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * Minecraft name knowledge mined <b>live from the game's own registries</b> (items, blocks,
 * effects, entities) rather than a hand-maintained list, so it covers modded content too. The
 * source list is built lazily on first use and only cached once it is non-empty.
 */
public final class McNames {
    private McNames() {}

    /**
     * Stays null until a non-empty list has been built, so calls made before the game loads its
     * registries keep retrying. Concurrent first calls may each build a list, and the last write
     * wins.
     */
    private static volatile List<String> names;

    // Lazily-built reverse index: sorted-letters → candidate words, so unscrambling a long
    // string is one lookup per word instead of scanning every known name per round.
    private static volatile Map<String, Set<String>> vocab;

    private static List<String> names() {
        List<String> n = names;
        if (n != null) return n;
        Set<String> out = new LinkedHashSet<>();
        // Each registry sits in its own try block, so an exception while reading one still keeps
        // the names collected from the others.
        try { for (var item : BuiltInRegistries.ITEM) add(out, new ItemStack(item).getHoverName().getString()); }
        catch (RuntimeException ignored) {}
        try { for (var block : BuiltInRegistries.BLOCK) add(out, block.getName().getString()); }
        catch (RuntimeException ignored) {}
        try { for (var effect : BuiltInRegistries.MOB_EFFECT) add(out, effect.getDisplayName().getString()); }
        catch (RuntimeException ignored) {}
        try { for (var type : BuiltInRegistries.ENTITY_TYPE) add(out, type.getDescription().getString()); }
        catch (RuntimeException ignored) {}
        // Only cache once the registries have populated (empty until the game loads).
        n = List.copyOf(out);
        if (!n.isEmpty()) names = n;
        return n;
    }

    /** Keep only names of 2 to 40 characters made of letters, apostrophes and spaces. */
    private static void add(Set<String> out, String name) {
        if (name == null) return;
        String s = name.strip();
        if (s.length() < 2 || s.length() > 40) return;
        // Only letters, apostrophes and spaces pass, so names with digits, hyphens or other
        // punctuation are never candidates.
        if (!s.matches("[\\p{L}' ]+")) return;
        out.add(s);
    }

    /**
     * Fill a blank pattern with the unique real name it spells, or null if it doesn't (so far)
     * resolve to exactly one name. Handles up to five words and partial hints.
     */
    public static String fillGaps(String pattern) {
        if (pattern == null) return null;
        String p = pattern.strip();
        // Either '_' or '*' marks a gap here, while isGapPattern only looks for '_'.
        if (p.indexOf('_') < 0 && p.indexOf('*') < 0) return null;
        String[] pw = p.split("\\s+");
        if (pw.length > 5) return null;                       // not a plausible name shape
        String found = null;
        for (String name : names()) {
            String[] nw = name.split(" ");
            if (nw.length != pw.length) continue;
            boolean ok = true;
            for (int i = 0; i < nw.length && ok; i++) ok = fits(pw[i], nw[i]);
            if (!ok) continue;
            // A second match that differs only in case counts as the same name. Any other second
            // match makes the result null at once.
            if (found != null && !found.equalsIgnoreCase(name)) return null;  // ambiguous
            found = name;
        }
        return found;
    }

    /** True for text containing an underscore and at most five words. */
    public static boolean isGapPattern(String text) {
        // Only '_' counts here, although fillGaps also accepts '*'.
        return text != null && text.indexOf('_') >= 0 && text.strip().split("\\s+").length <= 5;
    }

    /**
     * True when the answer has the pattern's word count, each word has the pattern word's length,
     * letters match case-insensitively and apostrophes sit in the same places. Other pattern
     * characters match anything.
     */
    public static boolean fitsGaps(String pattern, String answer) {
        if (pattern == null || answer == null) return false;
        String[] pw = pattern.strip().split("\\s+");
        String[] aw = answer.strip().split("\\s+");
        if (pw.length != aw.length) return false;
        for (int i = 0; i < pw.length; i++) if (!fits(pw[i], aw[i])) return false;
        return true;
    }

    private static boolean fits(String pat, String word) {
        // Lengths must be equal. Any pattern character that is neither a letter nor an apostrophe
        // is a wildcard, so "D_a_ond" fits "Diamond".
        if (pat.length() != word.length()) return false;
        for (int i = 0; i < pat.length(); i++) {
            char c = pat.charAt(i);
            if (Character.isLetter(c)) {
                if (Character.toLowerCase(c) != Character.toLowerCase(word.charAt(i))) return false;
            } else if (c == '\'' && word.charAt(i) != '\'') {
                return false;
            }
        }
        return true;
    }

    /**
     * Unscramble a Minecraft-name string, or null. Tries whole known names first (same word count,
     * each word an anagram), then each word independently against the word index. Requires a
     * single unambiguous match.
     */
    public static String unscramble(String scrambled) {
        if (scrambled == null) return null;
        String[] words = scrambled.strip().toLowerCase(Locale.ROOT).split("\\s+");
        String found = null;
        for (String name : names()) {
            String[] nw = name.toLowerCase(Locale.ROOT).split(" ");
            if (nw.length != words.length) continue;
            boolean ok = true;
            // Word positions are fixed: each scrambled word must be an anagram of the name's word
            // at the same index. Words are never reordered.
            for (int i = 0; i < nw.length && ok; i++) ok = sorted(nw[i]).equals(sorted(words[i]));
            if (!ok) continue;
            if (found != null && !found.equalsIgnoreCase(name)) return null;
            found = name;
        }
        // A whole-name match wins. The per-word index is only consulted when no single name
        // matched.
        String wordFound = found != null ? found : unscrambleWords(words);
        return wordFound;
    }

    /** Lazily-built sorted-letters → real words, from every word of two or more letters in the known names. */
    private static Map<String, Set<String>> vocab() {
        Map<String, Set<String>> v = vocab;
        if (v != null) return v;
        v = new HashMap<>();
        for (String name : names()) {
            for (String w : name.toLowerCase(Locale.ROOT).split(" ")) {
                // Single-letter words are left out of the index.
                if (w.length() < 2) continue;
                // The TreeSet merges a word that occurs in many names, so the set size counts
                // distinct spellings only.
                v.computeIfAbsent(sorted(w), k -> new TreeSet<>()).add(w);
            }
        }
        // Same rule as names(): an empty index is not cached, so it is rebuilt once the registries
        // fill.
        if (!v.isEmpty()) vocab = v;
        return v;
    }

    /** Match each scrambled token to a unique known word, rebuilding the sentence in order. */
    private static String unscrambleWords(String[] words) {
        List<String> out = new ArrayList<>(words.length);
        for (String w : words) {
            Set<String> m = vocab().get(sorted(w));
            // A single token that has no match, or has more than one real anagram, makes the whole
            // result null.
            if (m == null || m.size() != 1) return null;      // ambiguous or no match
            String word = m.iterator().next();
            // Each word is title-cased whatever casing the source name had.
            out.add(Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return String.join(" ", out);
    }

    private static boolean sameLettersEachWord(String[] sw, String[] aw) {
        for (int i = 0; i < sw.length; i++) {
            if (!sorted(sw[i].toLowerCase(Locale.ROOT)).equals(sorted(aw[i].toLowerCase(Locale.ROOT)))) return false;
        }
        return true;
    }

    /**
     * Copies the scrambled text's capitals onto the answer when their letters match as a whole;
     * otherwise title-cases the answer if the scrambled text had any capitals.
     */
    private static String wholeCase(String scrambled, String answer) {
        // One counter per char value, so any char can index directly. Each counter holds how many
        // capitals of that letter the scrambled text had.
        int[] upper = new int[65536];
        int caps = 0;
        for (char c : scrambled.toCharArray()) {
            if (Character.isUpperCase(c)) {
                upper[Character.toLowerCase(c)]++;
                caps++;
            }
        }
        String low = answer.toLowerCase(Locale.ROOT);
        // Spaces are ignored, so capitals still carry over when the scramble split the words
        // differently.
        if (!sorted(scrambled.toLowerCase(Locale.ROOT).replace(" ", ""))
                .equals(sorted(low.replace(" ", "")))) {
            if (caps == 0) return answer;
            StringBuilder b = new StringBuilder();
            for (String w : answer.strip().split("\\s+")) {
                if (b.length() > 0) b.append(' ');
                b.append(w.isEmpty() ? w : Character.toUpperCase(w.charAt(0)) + w.substring(1));
            }
            return b.toString();
        }
        StringBuilder b = new StringBuilder();
        // Capitals go to the first occurrences of each letter. For example, scrambled "aPlep" with
        // answer "apple" gives "aPple".
        for (char c : low.toCharArray()) {
            if (upper[c] > 0) {
                upper[c]--;
                b.append(Character.toUpperCase(c));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Anagram key. It is case-sensitive, so callers lowercase first.
     */
    private static String sorted(String s) {
        char[] c = s.toCharArray();
        java.util.Arrays.sort(c);
        return new String(c);
    }

    /**
     * Transfers the scrambled text's capital letters onto the answer. When every word of the
     * answer is an anagram of the matching scrambled word, casing is copied word by word;
     * otherwise {@link #wholeCase} handles the whole string.
     */
    public static String matchCase(String scrambled, String answer) {
        if (scrambled == null || answer == null) return answer;
        // Text with no uppercase letters has no casing to copy.
        if (scrambled.equals(scrambled.toLowerCase(Locale.ROOT))) return answer;  // already lowercase
        String[] sw = scrambled.strip().split("\\s+");
        String[] aw = answer.strip().split("\\s+");
        // Casing is copied word by word only when the word counts agree and every pair of words is
        // an anagram. Otherwise the whole string is matched.
        if (sw.length != aw.length || !sameLettersEachWord(sw, aw)) {
            return wholeCase(scrambled, answer);
        }
        List<String> out = new ArrayList<>(aw.length);
        for (int i = 0; i < aw.length; i++) {
            if (!sorted(sw[i].toLowerCase(Locale.ROOT)).equals(sorted(aw[i].toLowerCase(Locale.ROOT)))) {
                return answer;  // multiset mismatch: keep the answer as-is
            }
            int[] upper = new int[65536];
            for (char c : sw[i].toCharArray()) if (Character.isUpperCase(c)) upper[Character.toLowerCase(c)]++;
            StringBuilder b = new StringBuilder();
            for (char c : aw[i].toLowerCase(Locale.ROOT).toCharArray()) {
                if (upper[c] > 0) { upper[c]--; b.append(Character.toUpperCase(c)); }
                else b.append(c);
            }
            out.add(b.toString());
        }
        return String.join(" ", out);
    }
}
