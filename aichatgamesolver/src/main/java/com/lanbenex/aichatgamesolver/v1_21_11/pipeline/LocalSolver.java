package com.lanbenex.aichatgamesolver.v1_21_11.pipeline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Deterministic, offline solvers for common chat-game round shapes. */
public final class LocalSolver {
    private LocalSolver() {}

    /**
     * Words that mark the instruction line of a round; the word boundaries stop them matching
     * inside other words.
     */
    private static final Pattern INSTRUCTION = Pattern.compile(
            "(?i)\\b(?:unscramble|scramble|fill|gaps?|blanks?|reverse|flip|solve|equation"
            + "|calculate|type|decode|guess|answer\\s+the\\s+question|question\\s+below|what\\s+is)\\b");
    /**
     * Reward, timer and "in chat" chatter; such lines are never taken as the puzzle payload.
     */
    private static final Pattern JUNK = Pattern.compile(
            "(?i)^(?:reward|prize|first\\s+(?:one\\s+)?to|you\\s+have|time|hint)\\b"
            + "|\\bwins?!?$|\\bin\\s+chat\\b");
    // Reveal lines: "The answer was X.", "The word was: 'X'", "Answer: X"
    private static final Pattern REVEALED = Pattern.compile(
            "(?i)\\b(?:answer|word|solution|phrase)\\s*(?:(?:was|is)\\s*:?|:)\\s*[\"'\u201c]?([^\"'\u201d]+?)[\"'\u201d]?[.!]?\\s*$");

    /** The puzzle payload from a multi-line block: the text after the instruction line's
     *  colon, else the next clean line. Strips leading tags and decorations. */
    public static String payload(String blockText) {
        // If no line matches INSTRUCTION, the result is null. Text after a colon that looks like
        // junk falls through to scanning later lines. That scan stops at junk, a game-over line or
        // another instruction.
        String[] lines = blockText.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = stripTag(lines[i]);
            if (!INSTRUCTION.matcher(line).find()) continue;
            int colon = line.lastIndexOf(':');
            if (colon >= 0) {
                String after = line.substring(colon + 1).strip();
                if (!after.isEmpty() && !JUNK.matcher(after).find()) return after;
            }
            for (int j = i + 1; j < lines.length; j++) {
                String next = stripTag(lines[j]);
                if (next.isEmpty()) continue;
                if (JUNK.matcher(next).find() || QuickDetect.isGameOver(next)
                        || INSTRUCTION.matcher(next).find()) break;
                return next;
            }
        }
        return null;
    }

    private static String stripTag(String line) {
        String s = line.strip();
        // A tag is only removed when ']' falls within the first 10 characters, so "[System]
        // Unscramble" becomes "Unscramble".
        if (s.startsWith("[") && s.indexOf(']') > 0 && s.indexOf(']') < 10) {
            s = s.substring(s.indexOf(']') + 1);
        }
        // Leading decorations: bullets, arrows, pipes.
        return s.strip().replaceFirst("^[▶►▸»>•·→➜➤⇒|]+\\s*", "").strip();
    }

    /** "Name fill the gaps": resolves the payload against known names. */
    public static String fillGaps(String blockText) {
        return McNames.fillGaps(payload(blockText));
    }

    /** Unscrambles payload names against the known-names list. Returns null when unresolved. */
    public static String unscrambleNames(String blockText) {
        String p = payload(blockText);
        // Accepts one to five letter-only words; anything else yields null.
        if (p == null || !p.matches("(?i)[a-z]+(?: [a-z]+){0,4}")) return null;
        String name = McNames.unscramble(p);
        return name == null ? null : McNames.matchCase(p, name.toLowerCase(Locale.ROOT));
    }

    /** The payload when it looks like a scramble (letters and up to five words), else null. */
    public static String scramblePayload(String blockText) {
        String p = payload(blockText);
        return p != null && p.matches("(?i)[a-z]+(?: [a-z]+){0,4}") ? p : null;
    }

    // --- Mob drop lookup ("What mob drops an X?") -----------------------------------------

    // Captures the item name between the verb and the question mark.
    private static final Pattern MOB_DROP = Pattern.compile(
            "(?i)\\b(?:what|which)\\s+(?:mob|creature|entity)\\s+(?:drops?|gives?)\\s+"
            + "(?:an?\\s+|the\\s+)?([a-z' ]+?)\\s*\\?");

    /**
     * Each entry is singular lowercase item, then mob. Lookup needs an exact match, optionally
     * with an "s" or "es" suffix.
     */
    private static final String[][] DROPS = {
        {"prismarine shard", "Guardian"}, {"prismarine crystal", "Guardian"}, {"sponge", "Elder Guardian"},
        {"wet sponge", "Elder Guardian"}, {"blaze rod", "Blaze"}, {"blaze powder", "Blaze"},
        {"ender pearl", "Enderman"}, {"ghast tear", "Ghast"}, {"slimeball", "Slime"}, {"slime ball", "Slime"},
        {"magma cream", "Magma Cube"}, {"gunpowder", "Creeper"}, {"string", "Spider"}, {"spider eye", "Spider"},
        {"bone", "Skeleton"}, {"arrow", "Skeleton"}, {"rotten flesh", "Zombie"}, {"phantom membrane", "Phantom"},
        {"shulker shell", "Shulker"}, {"totem of undying", "Evoker"}, {"nether star", "Wither"},
        {"wither skeleton skull", "Wither Skeleton"}, {"dragon egg", "Ender Dragon"}, {"dragon breath", "Ender Dragon"},
        {"ink sac", "Squid"}, {"glow ink sac", "Glow Squid"}, {"rabbit hide", "Rabbit"}, {"rabbit foot", "Rabbit"},
        {"rabbit's foot", "Rabbit"}, {"leather", "Cow"}, {"feather", "Chicken"}, {"egg", "Chicken"},
        {"wool", "Sheep"}, {"mutton", "Sheep"}, {"porkchop", "Pig"}, {"beef", "Cow"}, {"scute", "Turtle"},
        {"turtle scute", "Turtle"}, {"armadillo scute", "Armadillo"}, {"nautilus shell", "Drowned"},
        {"trident", "Drowned"}, {"copper ingot", "Drowned"}, {"gold nugget", "Zombified Piglin"},
        {"glowstone dust", "Witch"}, {"redstone", "Witch"}, {"sugar", "Witch"}, {"emerald", "Vindicator"},
        {"saddle", "Ravager"}, {"breeze rod", "Breeze"}, {"echo shard", "Warden"}, {"sculk catalyst", "Warden"},
        {"honeycomb", "Bee"}, {"cod", "Cod"}, {"salmon", "Salmon"}, {"pufferfish", "Pufferfish"},
        {"tropical fish", "Tropical Fish"}, {"carrot", "Zombie"}, {"potato", "Zombie"},
        {"iron ingot", "Iron Golem"}, {"poppy", "Iron Golem"}, {"snowball", "Snow Golem"},
    };

    /** Answers "What mob drops X?" from a curated table, with singular/plural matching. */
    public static String mobDrop(String blockText) {
        Matcher m = MOB_DROP.matcher(blockText);
        if (!m.find()) return null;
        // "What mob drops ender pearls?" gives "ender pearls", which matches "ender pearl" plus
        // "s" and returns Enderman.
        String item = m.group(1).toLowerCase(Locale.ROOT).strip();
        for (String[] d : DROPS) {
            if (item.equals(d[0]) || item.equals(d[0] + "s") || item.equals(d[0] + "es")) return d[1];
        }
        return null;
    }

    /** Sorted lowercase letters shared by every spelling of one scramble round. */
    public static String sortedLetters(String s) {
        // "listen" and "Silent" both become "eilnst"; non-letters are dropped.
        char[] c = s.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "").toCharArray();
        Arrays.sort(c);
        return new String(c);
    }

    /** Anagram via MC word list; only a unique match is returned. */
    public static String unscramble(String blockText) {
        String p = payload(blockText);
        // Accepts at most four words. An ambiguous anagram, with more than one match, gives null.
        if (p == null || !p.matches("(?i)[a-z]+(?: [a-z]+){0,3}")) return null;
        List<String> matches = McWords.matches(p);
        return matches.size() == 1 ? matches.get(0) : null;
    }

    /** "Reverse the word/phrase" */
    public static String reverse(String blockText) {
        // For example, "abc 12" becomes "21 cba". Only ASCII letters and digits are accepted.
        String p = payload(blockText);
        // Letters, digits and spaces only.
        return p != null && p.matches("(?i)[a-z0-9]+(?: [a-z0-9]+){0,4}")
                ? new StringBuilder(p).reverse().toString() : null;
    }

    /** "Solve the equation": evaluates the payload, else the first line that evaluates
     *  among those with a question cue (or every line in a maths game). */
    public static String math(String blockText) {
        // In a maths game every line is a candidate; otherwise require a question cue.
        boolean mathGame = MATH_WORDS.matcher(blockText).find();
        // The payload is tried first; after that, every line is scanned in order.
        String p = payload(blockText);
        String answer = p != null && (mathGame || QUESTION_CUE.matcher(p).find())
                ? evaluate(p) : null;
        if (answer != null) return answer;
        // The first line that evaluates wins. Lines without a cue are skipped unless the block
        // names a maths game.
        for (String line : blockText.split("\n")) {
            String l = stripTag(line);
            if (mathGame || QUESTION_CUE.matcher(l).find()) {
                answer = evaluate(afterPrefix(l));
                if (answer != null) return answer;
            }
        }
        return null;
    }

    private static final Pattern QUESTION_START = Pattern.compile(
            "(?i)\\b(?:what\\s+is|what's|calculate)\\b\\s*:?\\s*(.*)$");

    /** Takes the expression after the question's (earliest) math keyword on the line. */
    private static String afterPrefix(String line) {
        // find() returns the leftmost keyword, and the capture runs to the end of the line.
        Matcher m = QUESTION_START.matcher(line);
        if (m.find()) return m.group(1);
        // fallback: cut after the last ':' or '»'
        int cut = Math.max(line.lastIndexOf(':'), line.lastIndexOf('»'));
        return cut >= 0 ? line.substring(cut + 1) : line;
    }

    private static final Pattern MATH_WORDS = Pattern.compile(
            "(?i)\\b(?:maths?|equation|calculate|solve|sum|arithmetic)\\b");
    /**
     * A '?' or '=' anywhere counts as a cue, as does a line that begins with a question keyword.
     */
    private static final Pattern QUESTION_CUE = Pattern.compile(
            "(?i)\\?|=|^\\s*(?:what\\s+is|what's|calculate)\\b");

    private static String evaluate(String line) {
        // Word and Unicode operators become ASCII symbols, so the whitelist below can reject any
        // remaining letters.
        String expr = line.toLowerCase(Locale.ROOT)
                .replaceAll("^(?:what\\s+is|what's|calculate|solve)\\s*:?", "")
                .replace("multiplied by", "*").replace("divided by", "/")
                .replaceAll("\\bplus\\b", "+").replaceAll("\\bminus\\b", "-")
                .replaceAll("\\btimes\\b", "*").replace('×', '*').replace('÷', '/')
                .replace('·', '*') // centered dot as multiplication
                .replace('−', '-') // Unicode minus sign
                // English-style products: "2 x 2" (lowercase x only between numbers)
                .replaceAll("(?<=\\d)\\s*x\\s*(?=[\\d(])", "*")
                // a trailing equals / stray question marks from the question text
                .replaceAll("=\\s*\\?*\\s*$", "").replaceAll("\\?+\\s*$", "").strip();
        // Only digits, whitespace, . , + - * / ^ % and parentheses may remain.
        if (expr.isEmpty() || !expr.matches("[\\d\\s.,+\\-*/^%()]+")) return null;
        // Require an operator between two numbers.
        if (!expr.matches(".*\\d.*[+\\-*/^%].*\\d.*")) return null;
        try {
            // Commas are dropped as thousands separators, so "1,000+1" gives 1001.
            double v = new Expr(expr.replace(",", "").replace(" ", "")).parse();
            if (Double.isNaN(v) || Double.isInfinite(v)) return null;
            // Values within 1e-9 of a whole number print as integers, so 6/2 gives "3". The 1e15
            // bound keeps the long cast exact.
            if (Math.abs(v - Math.rint(v)) < 1e-9 && Math.abs(v) < 1e15) {
                return String.valueOf((long) Math.rint(v));
            }
            String s = String.format(Locale.ROOT, "%.2f", v);
            // 10/3 becomes "3.33" and 7/2 becomes "3.5"; trailing zeros and a bare point are
            // removed.
            return s.replaceAll("0+$", "").replaceAll("\\.$", "");
        } catch (RuntimeException e) {
            return null; // malformed expression -> decline rather than guess
        }
    }

    /** Tiny recursive-descent evaluator for +  -  *  /  ^  %  parens. */
    private static final class Expr {
        private final String s;
        private int pos;

        Expr(String s) { this.s = s; }

        /**
         * Any unconsumed input, such as a stray ')', throws and makes evaluate return null.
         */
        double parse() { double v = sum(); if (pos != s.length()) throw new IllegalArgumentException("trailing input"); return v; }

        /**
         * Left-associative: 8-3-2 = 3.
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

        /**
         * *, / and % share one precedence level and run left to right. A zero divisor throws,
         * which evaluate turns into null.
         */
        private double product() {
            double v = power();
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == '*') { pos++; v *= power(); }
                else if (c == '/') {
                    pos++;
                    double d = power();
                    if (d == 0) throw new ArithmeticException("division by zero");
                    v /= d;
                } else if (c == '%') {
                    pos++;
                    double d = power();
                    if (d == 0) throw new ArithmeticException("division by zero");
                    v %= d;
                } else break;
            }
            return v;
        }

        /**
         * Right-associative through recursion: 2^3^2 = 2^9 = 512. Unary minus binds tighter than
         * '^', so -2^2 = 4.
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
            if (pos < s.length() && s.charAt(pos) == '-') { pos++; return -unary(); }
            if (pos < s.length() && s.charAt(pos) == '+') { pos++; return unary(); }
            if (pos < s.length() && s.charAt(pos) == '(') {
                pos++;
                double v = sum();
                if (pos < s.length() && s.charAt(pos) == ')') { pos++; return v; }
                throw new IllegalArgumentException("missing )");
            }
            int start = pos;
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) pos++;
            if (start == pos) throw new IllegalArgumentException("number expected");
            return Double.parseDouble(s.substring(start, pos));
        }
    }

    // --- Chat-reveal learning -------------------------------------------------------------

    /** Extracts the revealed answer from a reveal line ("The word was: X"), else null. */
    public static String revealedAnswer(String line) {
        // "The answer was Creeper." gives "Creeper", and "Answer: 42" gives "42". Empty answers
        // and those over 64 chars give null.
        Matcher m = REVEALED.matcher(line.strip());
        if (!m.find()) return null;
        String a = m.group(1).strip();
        return a.isEmpty() || a.length() > 64 ? null : a;
    }

    /** Memory key for a round. Scrambles match by letter set (anagram spellings collapse to
     *  one entry); everything else matches by normalized question text. Null = unparseable. */
    public static String roundKey(String blockText, String gameType) {
        // The gameType check is case-sensitive, but the check on block text is not.
        String p = payload(blockText);
        String basis = p != null ? p : blockText;
        boolean scramble = (gameType != null && gameType.contains("scramble"))
                || blockText.toLowerCase(Locale.ROOT).contains("scramble");
        if (scramble && p != null && p.matches("(?i)[a-z ]+")) {
            // "tca" and "cat" share the key "u:act", so any spelling of one scramble finds the
            // same answer.
            return "u:" + sortedLetters(p);
        }
        // Tags are removed and punctuation becomes spaces, except an operator before a number, so
        // small formatting differences map to the same key.
        String norm = basis.toLowerCase(Locale.ROOT)
                .replaceAll("\\[(?:system|player)]", "")
                .replaceAll("(?![+\\-*/^%×÷−·]\\s*\\d)[^a-z0-9 ]", " ").replaceAll("\\s+", " ").strip();
        return norm.length() < 4 ? null : "q:" + norm; // too little signal to group on
    }

    // --- Custom, user-defined rules -------------------------------------------------------

    /** entries are "trigger => answer" strings (trigger matched case-insensitively as a
     *  substring of the block). */
    public static String custom(List<String> entries, String blockText) {
        // Entries are walked in list order over a copy, and the first trigger found in the block
        // wins. The split is at the first "=>", so an answer may itself contain "=>". Entries
        // starting with "=>" are skipped.
        if (entries == null || entries.isEmpty()) return null;
        String low = blockText.toLowerCase(Locale.ROOT);
        for (String e : new ArrayList<>(entries)) {
            int arrow = e.indexOf("=>");
            if (arrow <= 0) continue;
            String trigger = e.substring(0, arrow).strip().toLowerCase(Locale.ROOT);
            String answer = e.substring(arrow + 2).strip();
            if (trigger.isEmpty() || answer.isEmpty()) continue;
            if (low.contains(trigger)) return answer;
        }
        return null;
    }
}
