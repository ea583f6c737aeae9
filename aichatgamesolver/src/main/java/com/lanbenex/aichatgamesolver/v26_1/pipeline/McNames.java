package com.lanbenex.aichatgamesolver.v26_1.pipeline;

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
 * Minecraft object names: items, blocks, effects, entities.
 *
 * Built lazily from the live registries on first use. Used for gap-fill
 * (patterns like "Iro_ Go_e_") and unscramble (anagrams of names, or of
 * the words that make them up).
 */
public final class McNames {

    private McNames() {}

    /**
     * Null until a non-empty build is stored. Two threads may both build at once; the last write
     * wins and both lists hold the same names.
     */
    private static volatile List<String> names;
    private static volatile Map<String, Set<String>> vocab;

    /** All display names from the registries, case as displayed. */
    private static List<String> names() {
        List<String> cached = names;
        if (cached != null) return cached;

        // A name that shows up in several registries is kept once, in first-seen order.
        Set<String> out = new LinkedHashSet<>();
        // Each registry gets its own try, so a failure in one keeps the names from the others and
        // any added before the throw.
        try {
            for (Item item : BuiltInRegistries.ITEM) {
                add(out, new ItemStack(item).getHoverName().getString());
            }
        } catch (RuntimeException ignored) {}
        try {
            for (Block block : BuiltInRegistries.BLOCK) add(out, block.getName().getString());
        } catch (RuntimeException ignored) {}
        try {
            for (MobEffect effect : BuiltInRegistries.MOB_EFFECT) {
                add(out, effect.getDisplayName().getString());
            }
        } catch (RuntimeException ignored) {}
        try {
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                add(out, type.getDescription().getString());
            }
        } catch (RuntimeException ignored) {}

        cached = List.copyOf(out);
        // An empty result is not cached, so the next call builds the list again.
        if (!cached.isEmpty()) names = cached;
        return cached;
    }

    private static void add(Set<String> out, String name) {
        if (name == null) return;
        String s = name.strip();
        // Only 2-40 characters of letters, apostrophes and spaces.
        if (s.length() >= 2 && s.length() <= 40 && s.matches("[\\p{L}' ]+")) out.add(s);
    }

    /**
     * A gap pattern (underscores or asterisks marking the gaps) resolved to
     * the single name that fits it. Returns null when nothing fits or more
     * than one name does.
     */
    public static String fillGaps(String pattern) {
        if (pattern == null) return null;
        String trimmed = pattern.strip();
        // With no '_' or '*' there is nothing to fill, so this returns null.
        if (trimmed.indexOf('_') < 0 && trimmed.indexOf('*') < 0) return null;
        String[] words = trimmed.split("\\s+");
        // Gap patterns are short phrases; more than 5 words is ordinary text.
        if (words.length > 5) return null;

        String found = null;
        for (String name : names()) {
            String[] nw = name.split(" ");
            // Word counts must match exactly. "Iro_ Go_e_" only tries two-word names, and "Iron
            // Golem" fits it.
            if (nw.length != words.length) continue;
            boolean ok = true;
            for (int i = 0; i < nw.length && ok; i++) ok = fits(words[i], nw[i]);
            if (!ok) continue;
            // Two different names both fitting = not a guarantee. Stand down.
            if (found != null && !found.equalsIgnoreCase(name)) return null;
            found = name;
        }
        return found;
    }

    /** True when the raw message looks like a gap puzzle. */
    public static boolean isGapPattern(String text) {
        // Only '_' is checked here, plus the same limit of at most 5 whitespace-separated words.
        return text != null
                && text.indexOf('_') >= 0
                && text.strip().split("\\s+").length <= 5;
    }

    /**
     * True when the answer has as many words as the pattern and each answer
     * word fits the pattern word at the same position.
     */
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

    /** Positional fit of one word against one gap pattern, case-insensitive. */
    private static boolean fits(String pat, String word) {
        if (pat.length() != word.length()) return false;
        for (int i = 0; i < pat.length(); i++) {
            char c = pat.charAt(i);
            // Letters must match ignoring case, and an apostrophe must meet an apostrophe. Any
            // other pattern character ('_', '*', digits, '-') is a gap. For example fits("Go_e_",
            // "Golem") is true.
            if (Character.isLetter(c)) {
                if (Character.toLowerCase(c) != Character.toLowerCase(word.charAt(i))) return false;
            } else if (c == '\'' && word.charAt(i) != '\'') {
                return false;
            }
            // any other character is a gap and matches anything
        }
        return true;
    }

    /**
     * Unscramble by searching the name pool: a name with the same number of
     * words, each an anagram of the scrambled word at the same position.
     * Ambiguity (two candidates) stands down.
     */
    public static String unscramble(String scrambled) {
        if (scrambled == null) return null;
        // Lowercased with Locale.ROOT, so the anagram test ignores case. sorted("nori") = "inor" =
        // sorted("iron").
        String[] words = scrambled.strip().toLowerCase(Locale.ROOT).split("\\s+");
        String found = null;
        for (String name : names()) {
            String[] nw = name.toLowerCase(Locale.ROOT).split(" ");
            if (nw.length != words.length) continue;
            boolean ok = true;
            for (int i = 0; i < nw.length && ok; i++) ok = sorted(nw[i]).equals(sorted(words[i]));
            if (!ok) continue;
            // Same rule as fillGaps: a second, different name makes the answer ambiguous.
            if (found != null && !found.equalsIgnoreCase(name)) return null;
            found = name;
        }
        if (found != null) return found;

        // No whole name matched. Fall back to a per-word vocabulary: each
        // scrambled word must anagram to exactly one word from the names.
        return unscrambleWords(words);
    }

    /** Sorted letters -> the words from the names sharing that anagram class. */
    private static Map<String, Set<String>> vocab() {
        Map<String, Set<String>> map = vocab;
        if (map != null) return map;
        map = new HashMap<>();
        for (String name : names()) {
            for (String w : name.toLowerCase(Locale.ROOT).split(" ")) {
                // One-letter words are never indexed, so a one-letter scrambled word always makes
                // unscrambleWords return null.
                if (w.length() < 2) continue;
                // A TreeSet keeps each word once, so "iron" from many names still gives a set of
                // size 1.
                map.computeIfAbsent(sorted(w), k -> new TreeSet<>()).add(w);
            }
        }
        // As with names(), an empty map is not cached.
        if (!map.isEmpty()) vocab = map;
        return map;
    }

    private static String unscrambleWords(String[] words) {
        List<String> out = new ArrayList<>(words.length);
        for (String w : words) {
            Set<String> m = vocab().get(sorted(w));
            // Null when no word has these letters, or when two different words do.
            if (m == null || m.size() != 1) return null;
            String word = m.iterator().next();
            // Only the first letter is capitalized, so the casing can differ from the name the
            // word came from.
            out.add(Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return String.join(" ", out);
    }

    /** True when each word pair at the same position uses the same letters. */
    private static boolean sameLettersEachWord(String[] sw, String[] aw) {
        // Callers must check that sw is no longer than aw, since aw[i] is read for every i of sw.
        for (int i = 0; i < sw.length; i++) {
            if (!sorted(sw[i].toLowerCase(Locale.ROOT)).equals(sorted(aw[i].toLowerCase(Locale.ROOT)))) return false;
        }
        return true;
    }

    /**
     * Case the answer from the scramble as a whole. When both use the same
     * letters (spaces ignored), the scramble's capital letters are laid down
     * on the answer's matching letters; otherwise, if the scramble had any
     * capitals, each answer word gets a capital first letter.
     */
    private static String wholeCase(String scrambled, String answer) {
        // Indexed by char, so every UTF-16 unit has a slot. Each slot counts that letter's
        // capitals in the scramble.
        int[] upper = new int[65536];
        int caps = 0;
        for (char c : scrambled.toCharArray()) {
            if (Character.isUpperCase(c)) {
                upper[Character.toLowerCase(c)]++;
                caps++;
            }
        }
        String low = answer.toLowerCase(Locale.ROOT);
        // Same letters across the whole phrase: the capitals carry over
        // letter by letter, across word boundaries.
        if (sorted(scrambled.toLowerCase(Locale.ROOT).replace(" ", ""))
                .equals(sorted(low.replace(" ", "")))) {
            StringBuilder sb = new StringBuilder();
            for (char c : low.toCharArray()) {
                // Each capital is used once, on the first matching lowercase letters of the
                // answer.
                if (upper[c] > 0) { upper[c]--; sb.append(Character.toUpperCase(c)); }
                else sb.append(c);
            }
            return sb.toString();
        }
        if (caps == 0) return answer;
        // Letters differ: capitalize each answer word's first letter.
        StringBuilder sb = new StringBuilder();
        for (String w : answer.strip().split("\\s+")) {
            if (sb.length() > 0) sb.append(' ');
            // Whitespace runs collapse to single spaces, and the rest of each word keeps the
            // answer's case.
            sb.append(w.isEmpty() ? w : Character.toUpperCase(w.charAt(0)) + w.substring(1));
        }
        return sb.toString();
    }

    private static String sorted(String s) {
        char[] c = s.toCharArray();
        Arrays.sort(c);
        return new String(c);
    }

    /**
     * Case an answer the way the scrambled phrase shows it. An all-lowercase
     * scramble leaves the answer as is. When the scramble was per word (same
     * word count, same letters in each word), each word's capitals carry over
     * to the matching letters of the answer word; otherwise see
     * {@link #wholeCase}.
     */
    public static String matchCase(String scrambled, String answer) {
        if (scrambled == null || answer == null) return answer;
        // With no capitals to copy, the answer keeps the casing it came with.
        if (scrambled.equals(scrambled.toLowerCase(Locale.ROOT))) return answer;
        String[] sw = scrambled.strip().split("\\s+");
        String[] aw = answer.strip().split("\\s+");
        // Only a per-word scramble can be cased word by word.
        if (sw.length != aw.length || !sameLettersEachWord(sw, aw)) {
            return wholeCase(scrambled, answer);
        }
        List<String> out = new ArrayList<>(aw.length);
        for (int i = 0; i < aw.length; i++) {
            if (!sorted(sw[i].toLowerCase(Locale.ROOT))
                    .equals(sorted(aw[i].toLowerCase(Locale.ROOT)))) {
                return answer;
            }
            int[] upper = new int[65536];
            for (char c : sw[i].toCharArray()) if (Character.isUpperCase(c)) upper[Character.toLowerCase(c)]++;
            StringBuilder sb = new StringBuilder();
            for (char c : aw[i].toLowerCase(Locale.ROOT).toCharArray()) {
                // Scramble word "nORi" with answer word "Iron" gives "iROn".
                if (upper[c] > 0) { upper[c]--; sb.append(Character.toUpperCase(c)); }
                else sb.append(c);
            }
            out.add(sb.toString());
        }
        // Words are rejoined with single spaces.
        return String.join(" ", out);
    }
}
