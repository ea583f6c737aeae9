package com.lanbenex.aichatgamesolver.v26_1.pipeline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instant, zero-token answers for the game types whose answer is DETERMINISTIC. Each method returns
 * null when it can't answer the round.
 *
 * Covers:
 *   - fill the gap
 *   - unscramble (dictionary + anagram match)
 *   - reverse
 *   - math
 *   - mob drops
 *   - custom Q=>A entries (regardless of game type)
 */
public final class LocalSolver {
    private LocalSolver() {}

    // Lines that introduce the actual payload, and lines that are just game chrome to skip past.
    private static final Pattern INSTRUCTION = Pattern.compile(
            "(?i)\\b(?:unscramble|scramble|fill|gaps?|blanks?|reverse|flip|solve|equation|calculate|"
                    + "type|decode|guess|answer\\s+the\\s+question|question\\s+below|what\\s+is)\\b");
    /**
     * Reward/prize/first-to/time/hint lines match only at the start, "win"/"wins" only at the end,
     * and "in chat" anywhere.
     */
    private static final Pattern JUNK = Pattern.compile(
            "(?i)^(?:reward|prize|first\\s+(?:one\\s+)?to|you\\s+have|time|hint)\\b|\\bwins?!?$|\\bin\\s+chat\\b");
    /** Bare reveal lines: "Answer was...", "The word is...", "The phrase was...". */
    private static final Pattern REVEALED = Pattern.compile(
            "(?i)\\b(?:answer|word|solution|phrase)\\s*(?:(?:was|is)\\s*:?|:)\\s*[\"'\u201c]?([^\"'\u201d]+?)[\"'\u201d]?[.!]?\\s*$");

    /**
     * The isolated game payload line (the text to fill/unscramble/reverse/do-math), with surrounding
     * chat chrome and the instruction line removed.
     * Returns null if no payload is recognisable.
     */
    public static String payload(String blockText) {
        // Payload follows an instruction line, before any "Reward"/"First to" noise. Return the
        // first non-junk line, stripped of its tag/marker.
        String[] lines = blockText.split("\n");
        // blockText must be non-null. The first instruction line that yields a payload wins; later
        // lines are tried only if it yields none.
        for (int i = 0; i < lines.length; i++) {
            String line = stripTag(lines[i]);
            if (!INSTRUCTION.matcher(line).find()) continue;
            // An instruction-bearing line may carry the payload inline after its colon
            // (eg "[System] Game: Reverse it: draw"); prefer that over the NEXT line.
            int colon = line.lastIndexOf(':');
            // lastIndexOf takes the last colon, so a label colon before the instruction is
            // skipped and only the text after the final colon is returned.
            if (colon >= 0) {
                String after = line.substring(colon + 1).strip();
                if (!after.isEmpty() && !JUNK.matcher(after).find()) return after;
            }
            for (int j = i + 1; j < lines.length; j++) {
                String next = stripTag(lines[j]);
                // Blank lines between the instruction and its payload are skipped.
                if (next.isEmpty()) continue;
                // Stops at junk, game-over or another instruction; the outer loop then retries
                // from the following instruction line.
                if (JUNK.matcher(next).find() || QuickDetect.isGameOver(next)
                        || INSTRUCTION.matcher(next).find()) break;
                return next;
            }
        }
        return null;
    }

    private static String stripTag(String line) {
        String s = line.strip();
        // Only a bracket tag whose ']' lies within the first 10 characters is removed, e.g.
        // "[System]" with ']' at index 7.
        if (s.startsWith("[") && s.indexOf(']') > 0 && s.indexOf(']') < 10)
            s = s.substring(s.indexOf(']') + 1);
        return s.strip().replaceFirst("^[▶►▸»>•·→➜➤⇒|]+\\s*", "").strip();
    }

    /** The gap-fill answer for the round's payload, from McNames. */
    public static String fillGaps(String blockText) {
        return McNames.fillGaps(payload(blockText));
    }

    /** Case-matched name when a scrambled payload matches a known Minecraft name. */
    public static String unscrambleNames(String blockText) {
        String p = payload(blockText);
        // Accepts one to five words made of letters only.
        if (p == null || !p.matches("(?i)[a-z]+(?: [a-z]+){0,4}")) return null;
        String name = McNames.unscramble(p);
        // keep the capitalisation of the scrambled letters (Title/UPPER/lower)
        return name == null ? null : McNames.matchCase(p, name.toLowerCase(Locale.ROOT));
    }

    /** The clean scrambled letters of a scramble round, or null if the payload isn't one. */
    public static String scramblePayload(String blockText) {
        String p = payload(blockText);
        return p != null && p.matches("(?i)[a-z]+(?: [a-z]+){0,4}") ? p : null;
    }

    // ---- mob drops (curated) ----
    private static final Pattern MOB_DROP = Pattern.compile(
            "(?i)\\b(?:what|which)\\s+(?:mob|creature|entity)\\s+(?:drops?|gives?)\\s+(?:an?\\s+|the\\s+)?([a-z' ]+?)\\s*\\?");
    /** item (as it appears in the question) -> the mob that drops it. */
    private static final String[][] DROPS = {
            {"prismarine shard", "Guardian"}, {"prismarine crystal", "Guardian"},
            {"sponge", "Elder Guardian"}, {"wet sponge", "Elder Guardian"},
            {"blaze rod", "Blaze"}, {"blaze powder", "Blaze"},
            {"ender pearl", "Enderman"}, {"ghast tear", "Ghast"},
            {"slimeball", "Slime"}, {"slime ball", "Slime"}, {"magma cream", "Magma Cube"},
            {"gunpowder", "Creeper"}, {"string", "Spider"}, {"spider eye", "Spider"},
            {"bone", "Skeleton"}, {"arrow", "Skeleton"}, {"rotten flesh", "Zombie"},
            {"phantom membrane", "Phantom"}, {"shulker shell", "Shulker"},
            {"totem of undying", "Evoker"}, {"nether star", "Wither"},
            {"wither skeleton skull", "Wither Skeleton"}, {"dragon egg", "Ender Dragon"},
            {"dragon breath", "Ender Dragon"}, {"ink sac", "Squid"}, {"glow ink sac", "Glow Squid"},
            {"rabbit hide", "Rabbit"}, {"rabbit foot", "Rabbit"}, {"rabbit's foot", "Rabbit"},
            {"leather", "Cow"}, {"feather", "Chicken"}, {"egg", "Chicken"},
            {"wool", "Sheep"}, {"mutton", "Sheep"}, {"porkchop", "Pig"}, {"beef", "Cow"},
            {"scute", "Turtle"}, {"turtle scute", "Turtle"}, {"armadillo scute", "Armadillo"},
            {"nautilus shell", "Drowned"}, {"trident", "Drowned"}, {"copper ingot", "Drowned"},
            {"gold nugget", "Zombified Piglin"}, {"glowstone dust", "Witch"},
            {"redstone", "Witch"}, {"sugar", "Witch"}, {"emerald", "Vindicator"},
            {"saddle", "Ravager"}, {"breeze rod", "Breeze"}, {"echo shard", "Warden"},
            {"sculk catalyst", "Warden"}, {"honeycomb", "Bee"}, {"cod", "Cod"},
            {"salmon", "Salmon"}, {"pufferfish", "Pufferfish"}, {"tropical fish", "Tropical Fish"},
            {"carrot", "Zombie"}, {"potato", "Zombie"}, {"iron ingot", "Iron Golem"},
            {"poppy", "Iron Golem"}, {"snowball", "Snow Golem"}, };

    /** The mob that drops the item in "what mob drops X?", or null if unknown. */
    public static String mobDrop(String blockText) {
        Matcher m = MOB_DROP.matcher(blockText);
        if (!m.find()) return null;
        // The item is captured lazily up to the "?" and limited to letters, apostrophes and
        // spaces.
        String item = m.group(1).toLowerCase(Locale.ROOT).strip();
        for (String[] d : DROPS) {
            // Plural forms match the singular row: "ender pearls" and "ender pearl" both give
            // Enderman. The first matching row wins.
            if (item.equals(d[0]) || item.equals(d[0] + "s") || item.equals(d[0] + "es"))
                return d[1];
        }
        return null;
    }

    /** The sorted, lowercase letters of a string - used as an anagram signature. */
    public static String sortedLetters(String s) {
        // Non-letters are dropped, so "Deasra!" gives "aadesr".
        char[] c = s.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "").toCharArray();
        Arrays.sort(c);
        return new String(c);
    }

    /** Instant unscramble from the word database, or null if the payload isn't a scramble we can solve.
        Solved only when exactly one known word shares those letters (not an ambiguous anagram). */
    public static String unscramble(String blockText) {
        String p = payload(blockText);
        // Allows at most four words here, one fewer than unscrambleNames and scramblePayload.
        if (p == null || !p.matches("(?i)[a-z]+(?: [a-z]+){0,3}")) return null;
        List<String> matches = McWords.matches(p);
        // Zero or several dictionary matches both give null.
        return matches.size() == 1 ? matches.get(0) : null;
    }

    /** Instant reverse/flip: the simple case of a short alphanumeric word/number. */
    public static String reverse(String blockText) {
        String p = payload(blockText);
        // The whole payload is reversed, spaces included: "ab 12" gives "21 ba".
        if (p == null || !p.matches("(?i)[a-z0-9]+(?: [a-z0-9]+){0,4}")) return null;
        return new StringBuilder(p).reverse().toString();
    }

    /**
     * Instant math: evaluates a plain numeric expression from a round that asks a maths question -
     * either the whole block reads like a maths game, or the line is a clean question ("what is",
     * "calculate", a "?" or an "=" puzzle). Tried against the isolated payload line FIRST, then each
     * line of the whole block (single inline equations). {@code null} means "not solvable here".
     */
    public static String math(String blockText) {
        // If it is a maths game, lines are evaluated even without a question cue.
        boolean mathGame = MATH_WORDS.matcher(blockText).find();   // a bare "equation" in the block means any line is fair game
        // 1) the isolated payload line, if it's a question/equation
        String p = payload(blockText);
        String answer = (p != null && (mathGame || QUESTION_CUE.matcher(p).find()))
                ? evaluate(p) : null;
        if (answer != null) return answer;
        // 2) the whole block, searching for the question (or an equation) inside it - covers
        //    "equation: 9+11=?" lines whose Reward/First-to noise defeats the payload isolation
        for (String line : blockText.split("\n")) {
            String l = stripTag(line);
            if (!mathGame && !QUESTION_CUE.matcher(l).find()) continue;
            answer = evaluate(afterPrefix(l));
            if (answer != null) return answer;
        }
        return null;
    }

    // Everything up to and including the question introducer, so chat prose doesn't leak into the
    // expression ("What is 2+3" -> "2+3").
    private static final Pattern QUESTION_START = Pattern.compile(
            "(?i)\\b(?:what\\s+is|what's|calculate)\\b\\s*:?\\s*(.*)$");

    /** The text after a question introducer, or else after the LAST ':' or '»' (the whole line if
     *  neither is present). */
    private static String afterPrefix(String line) {
        Matcher m = QUESTION_START.matcher(line);
        if (m.find()) return m.group(1);
        // The later of the last ':' and the last '»' wins; if neither is present, both are -1 and
        // the whole line is kept.
        int cut = Math.max(line.lastIndexOf(':'), line.lastIndexOf('»'));
        return cut < 0 ? line : line.substring(cut + 1);
    }

    private static final Pattern MATH_WORDS = Pattern.compile("(?i)\\b(?:maths?|equation|calculate|solve|sum|arithmetic)\\b");
    private static final Pattern QUESTION_CUE =
            Pattern.compile("(?i)\\?|=|^\\s*(?:what\\s+is|what's|calculate)\\b");

    /** A plain arithmetic expression (+ - * / % ^ parentheses, decimals, 'x' as multiply) -> its
     *  value as a string (6; 1900; 3.14), or null if it isn't one. */
    private static String evaluate(String line) {
        // Lowercasing first means an uppercase 'X' is treated as multiplication too. Word
        // operators are replaced before the character whitelist check below.
        String expr = line.toLowerCase(Locale.ROOT)
                .replaceAll("^(?:what\\s+is|what's|calculate|solve)\\s*:?", "")
                .replace("multiplied by", "*").replace("divided by", "/")
                .replaceAll("\\bplus\\b", "+").replaceAll("\\bminus\\b", "-")
                .replaceAll("\\btimes\\b", "*").replace('×', '*').replace('÷', '/')
                .replace('·', '*').replace('−', '-')
                // an 'x' after a digit and before a digit or '(' is multiplication
                .replaceAll("(?<=\\d)\\s*x\\s*(?=[\\d(])", "*")
                // trailing "= ?" / "?"
                .replaceAll("=\\s*\\?*\\s*$", "").replaceAll("\\?+\\s*$", "").strip();
        // The second check needs a digit, an operator and then a digit, so "42" and "-5" alone are
        // rejected.
        if (expr.isEmpty() || !expr.matches("[\\d\\s.,+\\-*/^%()]+")
                || !expr.matches(".*\\d.*[+\\-*/^%].*\\d.*")) return null;   // needs a real operation
        try {
            // Commas are removed as thousands separators and spaces dropped: "1,900 + 1" becomes
            // 1901.
            double v = new Expr(expr.replace(",", "").replace(" ", "")).parse();
            if (Double.isNaN(v) || Double.isInfinite(v)) return null;
            // Whole values below 1e15 print without decimals (6.0 gives "6"). Others are rounded
            // to two places with trailing zeros trimmed: 3.14159 gives "3.14", 2.5 gives "2.5",
            // 0.001 gives "0".
            if (Math.abs(v - Math.rint(v)) < 1e-9 && Math.abs(v) < 1e15) return String.valueOf((long) Math.rint(v));
            String s = String.format(Locale.ROOT, "%.2f", v);
            return s.replaceAll("0+$", "").replaceAll("\\.$", "");
        } catch (RuntimeException e) {
            // Catches division by zero and malformed numbers, e.g. "1.2.3" from parseDouble.
            return null;                               // malformed expression
        }
    }

    /** Recursive-descent evaluator: standard precedence, unary minus, parentheses. */
    private static final class Expr {
        private final String s; private int pos;
        Expr(String s) { this.s = s; }
        /**
         * The whole string must be consumed, so "2+3)" is rejected.
         */
        double parse() { double v = sum(); if (pos != s.length()) throw new IllegalArgumentException("trailing input"); return v; }
        private double sum() {
            double v = product();
            while (pos < s.length()) {
                char c = s.charAt(pos);
                // Left-associative: 10-3-2 = 5.
                if (c == '+') { pos++; v += product(); } else if (c == '-') { pos++; v -= product(); } else break;
            }
            return v;
        }
        private double product() {
            double v = power();
            while (pos < s.length()) {
                char c = s.charAt(pos);
                // A zero divisor throws instead of giving infinity. '%' keeps Java's sign of the
                // dividend: -7%3 = -1.
                if (c == '*') { pos++; v *= power(); }
                else if (c == '/') { pos++; double d = power(); if (d == 0) throw new ArithmeticException("division by zero"); v /= d; }
                else if (c == '%') { pos++; double d = power(); if (d == 0) throw new ArithmeticException("division by zero"); v %= d; }
                else break;
            }
            return v;
        }
        private double power() {                       // right-assoc: 2^3^2 = 2^9
            double base = unary();
            // Unary minus is read inside the base, so "-2^2" evaluates to 4.
            if (pos < s.length() && s.charAt(pos) == '^') { pos++; return Math.pow(base, power()); }
            return base;
        }
        private double unary() {
            if (pos < s.length() && s.charAt(pos) == '-') { pos++; return -unary(); }
            if (pos < s.length() && s.charAt(pos) == '+') { pos++; return unary(); }
            if (pos < s.length() && s.charAt(pos) == '(') {
                pos++; double v = sum();
                if (pos < s.length() && s.charAt(pos) == ')') { pos++; return v; }
                throw new IllegalArgumentException("missing )");
            }
            int start = pos;
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) pos++;
            if (start == pos) throw new IllegalArgumentException("number expected");
            return Double.parseDouble(s.substring(start, pos));
        }
    }

    /**
     * If the line reveals the correct answer outright ("Answer was ...", "The word is ..."), returns
     * that answer (at most 64 characters). null otherwise.
     */
    public static String revealedAnswer(String line) {
        // The capture runs to the end of the line, with an optional closing quote and a trailing
        // '.' or '!' removed.
        Matcher m = REVEALED.matcher(line.strip());
        if (!m.find()) return null;
        String a = m.group(1).strip();
        return (a.isEmpty() || a.length() > 64) ? null : a;
    }

    /**
     * Signature for AnswerMemory so a repeat of the same question can be looked up across sessions.
     * For scrambles (the gameType contains "scramble", or the word "scramble" is in the prompt) it's
     * the sorted LETTERS, so "raades"/"deasra"/"saaerd" - same letters, different order - all share
     * one key. Other rounds key on the normalized question text. null = too short to key on safely.
     */
    public static String roundKey(String blockText, String gameType) {
        String p = payload(blockText);
        String basis = p != null ? p : blockText;
        // Scramble detection looks at the whole block, not just the payload.
        boolean scramble = (gameType != null && gameType.contains("scramble"))
                || blockText.toLowerCase(Locale.ROOT).contains("scramble");
        // Case and spaces are ignored: "raades" and "Deasra" both key as "u:aadesr".
        if (scramble && p != null && p.matches("(?i)[a-z ]+"))
            return "u:" + sortedLetters(p);
        // Lowercasing first makes the tag removal case-insensitive. An operator before a number
        // stays. Example: "What's 9+11?" becomes "q:what s 9+11".
        String norm = basis.toLowerCase(Locale.ROOT).replaceAll("\\[(?:system|player)]", "")
                .replaceAll("(?![+\\-*/^%×÷−·]\\s*\\d)[^a-z0-9 ]", " ").replaceAll("\\s+", " ").strip();
        // Fewer than four characters after normalising gives null, e.g. "ok!" becomes "ok".
        return norm.length() < 4 ? null : "q:" + norm;
    }

    /**
     * Checks the user's custom trigger=>answer entries against the round text. Entry format is
     * "trigger => answer"; the trigger is matched as a case-insensitive substring. null if nothing
     * matches.
     */
    public static String custom(List<String> entries, String blockText) {
        if (entries == null || entries.isEmpty()) return null;
        String low = blockText.toLowerCase(Locale.ROOT);
        // Iterates over a copy, so changes to entries during the loop don't affect it.
        for (String e : new ArrayList<>(entries)) {
            int arrow = e.indexOf("=>");
            // A missing "=>" or an empty trigger is skipped. The split is at the first "=>", so an
            // answer may itself contain "=>". The first matching entry in list order wins.
            if (arrow <= 0) continue;
            String trigger = e.substring(0, arrow).strip().toLowerCase(Locale.ROOT);
            String answer = e.substring(arrow + 2).strip();
            if (!trigger.isEmpty() && !answer.isEmpty() && low.contains(trigger)) return answer;
        }
        return null;
    }
}
