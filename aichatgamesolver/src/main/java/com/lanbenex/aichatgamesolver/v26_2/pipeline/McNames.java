/*
 * Collects display names from the game's item, block, effect and entity registries into a lazily
 * cached list, and uses it to solve two kinds of chat word puzzle. One is gap patterns, where some
 * letters are shown and the others are replaced by underscores or asterisks; the other is
 * scrambles, where each word's letters are shuffled. fillGaps and unscramble return a name only
 * when exactly one name fits, ignoring case; unscramble then falls back to a per-word anagram
 * vocabulary built from the same names. matchCase copies the scrambled text's capital letters onto
 * an answer. Both caches are stored only once non-empty, so an early call made while the
 * registries yield nothing is retried on the next call.
 */
package com.lanbenex.aichatgamesolver.v26_2.pipeline;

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

public final class McNames {

    private McNames() {}

    /**
     * Null until a non-empty list has been built; two threads racing here simply build the same
     * list twice.
     */
    private static volatile List<String> names;
    private static volatile Map<String, Set<String>> vocab;

    private static List<String> names() {
        List<String> n = names;
        if (n != null) return n;
        // The linked set keeps registry order and drops names repeated across registries, so one
        // display name is one candidate.
        Set<String> out = new LinkedHashSet<>();
        // Each registry is read in its own try, so a failure while reading one still lets the
        // others contribute names.
        try { for (Item item : BuiltInRegistries.ITEM)             add(out, new ItemStack(item).getHoverName().getString()); }
        catch (RuntimeException ignored) {}
        try { for (Block block : BuiltInRegistries.BLOCK)          add(out, block.getName().getString()); }
        catch (RuntimeException ignored) {}
        try { for (MobEffect effect : BuiltInRegistries.MOB_EFFECT) add(out, effect.getDisplayName().getString()); }
        catch (RuntimeException ignored) {}
        try { for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) add(out, type.getDescription().getString()); }
        catch (RuntimeException ignored) {}
        n = List.copyOf(out);
        if (!n.isEmpty()) names = n;
        return n;
    }

    private static void add(Set<String> out, String name) {
        if (name == null) return;
        String s = name.strip();
        // Only 2 to 40 characters made of letters, apostrophes and spaces are kept, so a name with
        // a digit or hyphen is never a candidate.
        if (s.length() < 2 || s.length() > 40) return;
        if (!s.matches("[\\p{L}' ]+")) return;
        out.add(s);
    }

    /**
     * Pattern words are split on any whitespace and name words on single spaces, and the word
     * counts must be equal; e.g. "D_am_nd" fits "Diamond" because both have 7 characters and the
     * shown letters D, a, m, n, d match ignoring case.
     */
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
            for (int i = 0; i < nw.length && ok; i++) {
                ok = fits(words[i], nw[i]);
            }
            if (!ok) continue;
            // A second match that differs from the first by more than case makes the answer
            // ambiguous, so nothing is returned.
            if (found != null && !found.equalsIgnoreCase(name)) return null;
            found = name;
        }
        return found;
    }

    /**
     * True when the text has an underscore and at most five whitespace-separated words.
     */
    public static boolean isGapPattern(String text) {
        return text != null && text.indexOf('_') >= 0 && text.strip().split("\\s+").length <= 5;
    }

    public static boolean fitsGaps(String pattern, String answer) {
        if (pattern == null || answer == null) return false;
        String[] pw = pattern.strip().split("\\s+");
        String[] aw = answer.strip().split("\\s+");
        if (pw.length != aw.length) return false;
        for (int i = 0; i < pw.length; i++) {
            if (!fits(pw[i], aw[i])) return false;
        }
        return true;
    }

    /**
     * Lengths must be equal; a letter must match ignoring case and an apostrophe must match
     * exactly, while any other pattern character (underscore, asterisk, digit) accepts any
     * character.
     */
    private static boolean fits(String pat, String word) {
        if (pat.length() != word.length()) return false;
        for (int i = 0; i < pat.length(); i++) {
            char c = pat.charAt(i);
            if (Character.isLetter(c)){
                if (Character.toLowerCase(c) != Character.toLowerCase(word.charAt(i))) return false;
            } else if(c == '\'' && word.charAt(i) != '\'') {
                return false;
            }
        }
        return true;
    }

    /**
     * Words are compared in order by their sorted letters, e.g. "dnomaid" and "diamond" both sort
     * to "addimno"; if no full name fits, each word is solved on its own.
     */
    public static String unscramble(String scrambled) {
        if (scrambled == null) return null;
        String[] words = scrambled.strip().toLowerCase(Locale.ROOT).split("\\s+");
        String found = null;
        for (String name : names()) {
            String[] nw = name.toLowerCase(Locale.ROOT).split(" ");
            if (nw.length != words.length) continue;
            boolean ok = true;
            for (int i = 0; i < nw.length && ok; i++) {
                ok = sorted(nw[i]).equals(sorted(words[i]));
            }
            if (!ok) continue;
            if (found != null && !found.equalsIgnoreCase(name)) return null;
            found = name;
        }
        return found != null ? found : unscrambleWords(words);
    }

    /**
     * Maps each word's sorted letters to every lowercase name word of at least two letters with
     * those letters; like names(), it is cached only when non-empty.
     */
    private static Map<String, Set<String>> vocab() {
        Map<String, Set<String>> v = vocab;
        if (v != null) return v;
        v = new HashMap<>();
        for (String name : names()) {
            for (String w : name.toLowerCase(Locale.ROOT).split(" ")) {
                if (w.length() >= 2) {
                    v.computeIfAbsent(sorted(w), k -> new TreeSet<>()).add(w);
                }
            }
        }
        if (!v.isEmpty()) vocab = v;
        return v;
    }

    /**
     * Every scrambled word must map to exactly one vocabulary word or the result is null; words
     * shorter than two letters are never in the vocabulary, so they always yield null.
     */
    private static String unscrambleWords(String[] words) {
        List<String> out = new ArrayList<>(words.length);
        for (String w : words) {
            Set<String> m = vocab().get(sorted(w));
            if (m == null || m.size() != 1) return null;
            String word = m.iterator().next();
            out.add(Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return String.join(" ", out);
    }

    /**
     * Expects both arrays to have the same length, which matchCase checks first.
     */
    private static boolean sameLettersEachWord(String[] sw, String[] aw) {
        for (int i = 0; i < sw.length; i++) {
            if (!sorted(sw[i].toLowerCase(Locale.ROOT)).equals(sorted(aw[i].toLowerCase(Locale.ROOT)))) {return false;}
        }
        return true;
    }

    /**
     * When the whole text is an anagram of the answer with spaces ignored, each capital letter is
     * placed on that letter's earliest occurrences in the answer: "DnomAid" gives "DiAmond".
     * Otherwise any capital in the scrambled text makes each answer word start with a capital.
     */
    private static String wholeCase(String scrambled, String answer) {
        // One counter per char value, so indexing by any lowercased char stays in range.
        int[] upper = new int[65536];
        int caps = 0;
        for (char c : scrambled.toCharArray()) {
            if (Character.isUpperCase(c)) { upper[Character.toLowerCase(c)]++; caps++; }
        }
        String low = answer.toLowerCase(Locale.ROOT);
        if (sorted(scrambled.toLowerCase(Locale.ROOT).replace(" ", ""))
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
        Arrays.sort(c);
        return new String(c);
    }

    /**
     * All-lowercase input leaves the answer as it is; when the word counts match and each word is
     * an anagram of its partner, capitals are copied word by word, and otherwise the whole-text
     * rule is used.
     */
    public static String matchCase(String scrambled, String answer) {
        if (scrambled == null || answer == null) return answer;
        if (scrambled.equals(scrambled.toLowerCase(Locale.ROOT))) return answer;
        String[] sw = scrambled.strip().split("\\s+");
        String[] aw = answer.strip().split("\\s+");
        if (sw.length != aw.length || !sameLettersEachWord(sw, aw)) {
            return wholeCase(scrambled, answer);
        }
        List<String> out = new ArrayList<>(aw.length);
        for (int i = 0; i < aw.length; i++) {
            if (!sorted(sw[i].toLowerCase(Locale.ROOT)).equals(sorted(aw[i].toLowerCase(Locale.ROOT)))) return answer;
            int[] upper = new int[65536];
            for (char c : sw[i].toCharArray()) {
                if (Character.isUpperCase(c)){
                    upper[Character.toLowerCase(c)]++;
                }
            }
            StringBuilder b = new StringBuilder();
            for (char c : aw[i].toLowerCase(Locale.ROOT).toCharArray()) {
                if (upper[c] > 0) {
                    upper[c]--;
                    b.append(Character.toUpperCase(c));
                }
                else {b.append(c);}
            }
            out.add(b.toString());
        }
        return String.join(" ", out);
    }
}
