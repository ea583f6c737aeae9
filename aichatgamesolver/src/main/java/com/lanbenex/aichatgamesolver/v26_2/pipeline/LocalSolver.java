package com.lanbenex.aichatgamesolver.v26_2.pipeline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cheap, API-free solutions for the common chat-game types.
 *
 * Every solver behaves as follows:
 *   - returns an answer to type in Minecraft chat when it is confident, or
 *   - returns {@code null} so the caller can fall back to a reasoning model.
 */
public final class LocalSolver {
    private LocalSolver() {
    }

    /**
     * The matches are word-bounded but broad ("type", "what is"), so many framing lines count as
     * headers.
     */
    private static final Pattern INSTRUCTION = Pattern.compile(
            "(?i)\\b(?:unscramble|scramble|fill|gaps?|blanks?|reverse|flip|solve|equation|calculate|"
                    + "type|decode|guess|answer\\s+the\\s+question|question\\s+below|what\\s+is)\\b");

    /** Lines that frame a game rather than carry its puzzle. */
    private static final Pattern JUNK = Pattern.compile(
            "(?i)^(?:reward|prize|first\\s+(?:one\\s+)?to|you\\s+have|time|hint)\\b|\\bwins?!?$|\\bin\\s+chat\\b");

    /** First puzzle-looking line after an instruction header, leading tags stripped. */
    public static String payload(String blockText) {
        // Each header is tried in turn; if one yields nothing, the search continues with the next
        // header in the block.
        String[] lines = blockText.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = stripTag(lines[i]);
            if (!INSTRUCTION.matcher(line).find()) continue;
            // "Unscramble this: lokavi" keeps its payload on the header line, after its last colon.
            int colon = line.lastIndexOf(':');
            if (colon >= 0) {
                String after = line.substring(colon + 1).strip();
                // A colon followed by framing text, such as "Type it in chat:", falls through to
                // the following lines.
                if (!after.isEmpty() && !JUNK.matcher(after).find()) return after;
            }
            // Otherwise the puzzle is the next line with real content.
            for (int j = i + 1; j < lines.length; j++) {
                String next = stripTag(lines[j]);
                if (next.isEmpty()) continue;
                // Stops at framing, game-over or another header, so one header never returns
                // another's text; that header gets its own pass in the outer loop.
                if (JUNK.matcher(next).find() || QuickDetect.isGameOver(next)
                        || INSTRUCTION.matcher(next).find()) break;
                return next;
            }
        }
        return null;
    }

    private static String stripTag(String line) {
        String s = line.strip();
        // A leading bracket tag is removed only when ']' falls within the first 10 characters,
        // e.g. "[Games] ..."; longer bracketed text is kept.
        if (s.startsWith("[") && s.indexOf(']') > 0 && s.indexOf(']') < 10) {
            s = s.substring(s.indexOf(']') + 1);
        }
        // Then any leading arrow or bullet glyphs are removed.
        return s.strip().replaceFirst("^[▶►▸»>•·→➜➤⇒|]+\\s*", "").strip();
    }

    /** Missing letters back into a scrambled-name fill-in-the-blank. */
    public static String fillGaps(String blockText) {
        return McNames.fillGaps(payload(blockText));
    }

    /** Single scrambled-word answer, only when the dictionary gives exactly one match. */
    public static String unscramble(String blockText) {
        String p = payload(blockText);
        // One to four words of letters only; digits or punctuation mean no local answer.
        if (p == null || !p.matches("(?i)[a-z]+(?: [a-z]+){0,3}")) return null;
        List<String> matches = McWords.matches(p);
        // When several dictionary words fit, null leaves the choice to the model.
        return matches.size() == 1 ? matches.get(0) : null;
    }

    /** MC-name unscramble, keeping the puzzle's letter case. */
    public static String unscrambleNames(String blockText) {
        String p = payload(blockText);
        if (p == null || !p.matches("(?i)[a-z]+(?: [a-z]+){0,4}")) return null;
        String name = McNames.unscramble(p);
        // The name is lowercased before the puzzle's letter case is applied to it.
        return name == null ? null : McNames.matchCase(p, name.toLowerCase(Locale.ROOT));
    }

    /** The puzzle word itself when it looks like a scramble, else null. */
    public static String scramblePayload(String blockText) {
        String p = payload(blockText);
        return (p != null && p.matches("(?i)[a-z]+(?: [a-z]+){0,4}")) ? p : null;
    }

    /** Which mob drops the named item. */
    private static final java.util.regex.Pattern MOB_DROP = java.util.regex.Pattern
            .compile("(?i)\\b(?:what|which)\\s+(?:mob|creature|entity)\\s+(?:drops?|gives?)\\s+"
                    + "(?:an?\\s+|the\\s+)?([a-z' ]+?)\\s*\\?");

    /**
     * Items are compared by exact equality, so "sponge" and "wet sponge" do not shadow each other.
     */
    private static final String[][] DROPS = {
            {"prismarine shard", "Guardian"}, {"prismarine crystal", "Guardian"},
            {"sponge", "Elder Guardian"}, {"wet sponge", "Elder Guardian"}, {"blaze rod", "Blaze"},
            {"blaze powder", "Blaze"}, {"ender pearl", "Enderman"}, {"ghast tear", "Ghast"}, {"slimeball", "Slime"},
            {"slime ball", "Slime"}, {"magma cream", "Magma Cube"}, {"gunpowder", "Creeper"}, {"string", "Spider"},
            {"spider eye", "Spider"}, {"bone", "Skeleton"}, {"arrow", "Skeleton"}, {"rotten flesh", "Zombie"},
            {"phantom membrane", "Phantom"}, {"shulker shell", "Shulker"}, {"totem of undying", "Evoker"},
            {"nether star", "Wither"}, {"wither skeleton skull", "Wither Skeleton"}, {"dragon egg", "Ender Dragon"},
            {"dragon breath", "Ender Dragon"}, {"ink sac", "Squid"}, {"glow ink sac", "Glow Squid"},
            {"rabbit hide", "Rabbit"}, {"rabbit foot", "Rabbit"}, {"rabbit's foot", "Rabbit"}, {"leather", "Cow"},
            {"feather", "Chicken"}, {"egg", "Chicken"}, {"wool", "Sheep"}, {"mutton", "Sheep"}, {"porkchop", "Pig"},
            {"beef", "Cow"}, {"scute", "Turtle"}, {"turtle scute", "Turtle"}, {"armadillo scute", "Armadillo"},
            {"nautilus shell", "Drowned"}, {"trident", "Drowned"}, {"copper ingot", "Drowned"},
            {"gold nugget", "Zombified Piglin"}, {"glowstone dust", "Witch"}, {"redstone", "Witch"}, {"sugar", "Witch"},
            {"emerald", "Vindicator"}, {"saddle", "Ravager"}, {"breeze rod", "Breeze"}, {"echo shard", "Warden"},
            {"sculk catalyst", "Warden"}, {"honeycomb", "Bee"}, {"cod", "Cod"}, {"salmon", "Salmon"},
            {"pufferfish", "Pufferfish"}, {"tropical fish", "Tropical Fish"}, {"carrot", "Zombie"},
            {"potato", "Zombie"}, {"iron ingot", "Iron Golem"}, {"poppy", "Iron Golem"}, {"snowball", "Snow Golem"}};

    public static String mobDrop(String blockText) {
        Matcher m = MOB_DROP.matcher(blockText);
        if (!m.find()) return null;
        // Lazy capture up to the '?': "Which mob drops an ender pearl?" gives "ender pearl".
        String item = m.group(1).toLowerCase(Locale.ROOT).strip();
        for (String[] d : DROPS) {
            // Plurals are accepted by adding "s" or "es": "blaze rods" and "potatoes" both match.
            if (item.equals(d[0]) || item.equals(d[0] + "s") || item.equals(d[0] + "es")) return d[1];
        }
        return null;
    }

    /** Sorted-letter key for same-round sibling matching: "mining" == "nimign". */
    public static String sortedLetters(String s) {
        // Non-letters are dropped before sorting: "Min-ing!" gives "giimnn".
        char[] c = s.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "").toCharArray();
        Arrays.sort(c);
        return new String(c);
    }

    /** Reversed word or short phrase. */
    public static String reverse(String blockText) {
        String p = payload(blockText);
        // Reverses the whole string, word order included: "ab cd" becomes "dc ba".
        if (p == null || !p.matches("(?i)[a-z0-9]+(?: [a-z0-9]+){0,4}")) return null;
        return new StringBuilder(p).reverse().toString();
    }

    /** Arithmetic answer. Null for anything it cannot compute. */
    public static String math(String blockText) {
        // A math keyword anywhere in the block lets every line be tried; otherwise only lines with
        // '?', '=' or a question start qualify.
        boolean mathGame = MATH_WORDS.matcher(blockText).find();
        // Try the payload first, then every line of the block.
        String p = payload(blockText);
        String answer = p != null && (mathGame || QUESTION_CUE.matcher(p).find()) ? evaluate(p) : null;
        if (answer != null) return answer;
        for (String line : blockText.split("\n")) {
            String l = stripTag(line);
            if (!(mathGame || QUESTION_CUE.matcher(l).find())) continue;
            answer = evaluate(afterPrefix(l));
            if (answer != null) return answer;
        }
        return null;
    }

    /** Captures the text after a question start such as "what is". */
    private static final java.util.regex.Pattern QUESTION_START = java.util.regex.Pattern
            .compile("(?i)\\b(?:what\\s+is|what's|calculate)\\b\\s*:?\\s*(.*)$");

    private static String afterPrefix(String line) {
        java.util.regex.Matcher m = QUESTION_START.matcher(line);
        if (m.find()) return m.group(1);
        // "Solve: 3+4" style (expression only, no question start).
        int cut = Math.max(line.lastIndexOf(':'), line.lastIndexOf('»'));
        // The later of ':' and '»' wins; with neither, the whole line is used.
        return cut >= 0 ? line.substring(cut + 1) : line;
    }

    private static final Pattern MATH_WORDS = Pattern.compile(
            "(?i)\\b(?:maths?|equation|calculate|solve|sum|arithmetic)\\b");

    /** The question itself proves math even without a math keyword. */
    private static final Pattern QUESTION_CUE = Pattern.compile(
            "(?i)\\?|=|^\\s*(?:what\\s+is|what's|calculate)\\b");

    private static String evaluate(String line) {
        // Spoken operators become symbols, and an 'x' between a digit and a digit or '(' becomes
        // '*': "3 x 4" gives "3*4".
        String expr = line.toLowerCase(Locale.ROOT)
                .replaceAll("^(?:what\\s+is|what's|calculate|solve)\\s*:?", "")
                .replace("multiplied by", "*")
                .replace("divided by", "/")
                .replaceAll("\\bplus\\b", "+").replaceAll("\\bminus\\b", "-")
                .replaceAll("\\btimes\\b", "*")
                .replace('×', '*').replace('÷', '/').replace('·', '*').replace('−', '-')
                .replaceAll("(?<=\\d)\\s*x\\s*(?=[\\d(])", "*")
                .replaceAll("=\\s*\\?*\\s*$", "").replaceAll("\\?+\\s*$", "")
                .strip();
        // Needs a digit, an operator and then another digit, so a bare number such as "42" is
        // never answered.
        if (expr.isEmpty() || !expr.matches("[\\d\\s.,+\\-*/^%()]+") || !expr.matches(".*\\d.*[+\\-*/^%].*\\d.*")) {
            return null;
        }
        try {
            // Commas are treated as thousands separators: "1,000+1" gives 1001.
            double v = new Expr(expr.replace(",", "").replace(" ", "")).parse();
            if (Double.isNaN(v) || Double.isInfinite(v)) return null;
            // Whole results print without decimals (7.0 gives "7"); the 1e15 bound keeps the value
            // within exact long range.
            if (Math.abs(v - Math.rint(v)) < 1e-9 && Math.abs(v) < 1e15) {
                return String.valueOf((long) Math.rint(v));
            }
            // Otherwise two decimals with trailing zeros removed: 2.5 gives "2.5", 1/3 gives
            // "0.33", and 0.001 gives "0".
            String s = String.format(Locale.ROOT, "%.2f", v);
            return s.replaceAll("0+$", "").replaceAll("\\.$", "");
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Recursive-descent parser: + - * / % ^ ( ), unary minus and plus. */
    private static final class Expr {
        private final String s;
        private int pos;

        Expr(String s) {
            this.s = s;
        }

        double parse() {
            double v = sum();
            // The whole input must be consumed, so "3+4)" is rejected.
            if (pos != s.length()) throw new IllegalArgumentException("trailing input");
            return v;
        }

        /**
         * Left-associative: 10-3-2 gives 5.
         */
        private double sum() {
            double v = product();
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == '+') { pos++; v += product(); }
                else if (c == '-') { pos++; v -= product(); }
                else break;
            }
            return v;
        }

        private double product() {
            double v = power();
            while (pos < s.length()) {
                char c = s.charAt(pos);
                // A zero divisor throws instead of producing infinity or NaN, for both '/' and
                // '%'.
                if (c == '*') { pos++; v *= power(); }
                else if (c == '/') { pos++; double d = power(); if (d == 0) throw new ArithmeticException("division by zero"); v /= d; }
                else if (c == '%') { pos++; double d = power(); if (d == 0) throw new ArithmeticException("division by zero"); v %= d; }
                else break;
            }
            return v;
        }

        /**
         * Right-associative through recursion: 2^3^2 gives 2^9 = 512. The base goes through
         * unary(), so -2^2 gives 4, and 2^-1 gives 0.5.
         */
        private double power() {
            double base = unary();
            if (pos < s.length() && s.charAt(pos) == '^') {
                pos++;
                return Math.pow(base, power());
            }
            return base;
        }

        private double unary() {
            if (pos < s.length() && s.charAt(pos) == '-') {
                pos++;
                return -unary();
            }
            if (pos < s.length() && s.charAt(pos) == '+') {
                pos++;
                return unary();
            }
            if (pos < s.length() && s.charAt(pos) == '(') {
                pos++;
                double v = sum();
                if (pos >= s.length() || s.charAt(pos) != ')') throw new IllegalArgumentException("missing )");
                pos++;
                return v;
            }
            int start = pos;
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) pos++;
            // Digits and dots are taken greedily, so "1.2.3" fails in parseDouble and the whole
            // evaluation returns null.
            if (start == pos) throw new IllegalArgumentException("number expected");
            return Double.parseDouble(s.substring(start, pos));
        }
    }

    /** Pull the answer out of an echoed-answer line ("The answer was X!"), else null. */
    public static String revealedAnswer(String line) {
        java.util.regex.Matcher m = REVEALED.matcher(line.strip());
        if (!m.find()) return null;
        String a = m.group(1).strip();
        // Answers longer than 64 characters are rejected.
        return (a.isEmpty() || a.length() > 64) ? null : a;
    }

    /** "The answer was X" echo lines. */
    private static final java.util.regex.Pattern REVEALED = java.util.regex.Pattern.compile(
            "(?i)\\b(?:answer|word|solution|phrase)\\s*(?:(?:was|is)\\s*:?|:)\\s*[\"'“]?([^\"'”]+?)[\"'”]?[.!]?\\s*$");

    /** Stable key identifying a round's prompt, so cosmetic repeats (punctuation,
     * spacing) map to the same entry. Null when too short. */
    public static String roundKey(String blockText, String gameType) {
        String p = payload(blockText);
        String basis = p != null ? p : blockText;
        // && binds before ||, so either a scramble game type or the word "scramble" in the block
        // is enough.
        boolean scramble = gameType != null && gameType.contains("scramble")
                || blockText.toLowerCase(Locale.ROOT).contains("scramble");
        // Scramble-shaped word: key by its sorted letters.
        if (scramble && p != null && p.matches("(?i)[a-z ]+")) {
            // Anagrams share a key, so "lokavi" and "kolavi" hit the same cached answer; the "u:"
            // and "q:" prefixes keep the two key kinds apart.
            return "u:" + sortedLetters(p);
        }
        // Otherwise: the normalized question text.
        String norm = basis.toLowerCase(Locale.ROOT)
                .replaceAll("\\[(?:system|player)]", "").replaceAll("(?![+\\-*/^%×÷−·]\\s*\\d)[^a-z0-9 ]", " ")
                .replaceAll("\\s+", " ").strip();
        // Punctuation becomes spaces, except an operator before a number: "What is 2+2?" gives
        // "q:what is 2+2". Shorter than 4 characters gives no key and nothing is cached.
        return norm.length() < 4 ? null : "q:" + norm;
    }

    /** Player-supplied trigger => answer pairs. Format: "trigger => answer",
     * one per entry; the first trigger found in the block wins. */
    public static String custom(java.util.List<String> entries, String blockText) {
        if (entries == null || entries.isEmpty()) return null;
        String low = blockText.toLowerCase(java.util.Locale.ROOT);
        for (String e : new java.util.ArrayList<>(entries)) {
            int arrow = e.indexOf("=>");
            // An arrow at position 0 means an empty trigger, so the entry is skipped.
            if (arrow <= 0) continue;
            String trigger = e.substring(0, arrow).strip().toLowerCase(java.util.Locale.ROOT);
            String answer = e.substring(arrow + 2).strip();
            // Triggers match case-insensitively as substrings; the answer is returned as written.
            if (!trigger.isEmpty() && !answer.isEmpty() && low.contains(trigger)) return answer;
        }
        return null;
    }
}
