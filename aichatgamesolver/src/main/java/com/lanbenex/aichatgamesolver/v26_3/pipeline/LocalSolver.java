/*
 * Tries to answer chat games without the AI, working from the text of a detected block. payload
 * finds the puzzle string after an instruction line, and the per-game solvers (word and name
 * unscramble, reversal, mob drops, arithmetic, user rules) each validate that payload and either
 * answer or return null. roundKey builds the key used to store answers, and revealedAnswer pulls
 * the answer the server announces after a round, so the two can be combined to learn answers. The
 * arithmetic is done by a small recursive-descent parser on doubles.
 */
package com.lanbenex.aichatgamesolver.v26_3.pipeline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocalSolver {
    private LocalSolver() {
    }

    /**
     * These words mark a line as a game instruction, which is where payload starts looking for the
     * puzzle.
     */
    private static final Pattern INSTRUCTION = Pattern.compile("(?i)\\b(?:unscramble|scramble|fill|gaps?|blanks?|reverse|flip|solve|equation|calculate|type|decode|guess|answer\\s+the\\s+question|question\\s+below|what\\s+is)\\b");
    /**
     * This matches reward, timer and hint chatter that must never be taken as the puzzle, whether
     * it starts a line, ends one with "win(s)", or mentions "in chat".
     */
    private static final Pattern JUNK = Pattern.compile("(?i)^(?:reward|prize|first\\s+(?:one\\s+)?to|you\\s+have|time|hint)\\b|\\bwins?!?$|\\bin\\s+chat\\b");

    // Finds the puzzle text: after the colon on an instruction line, or the next non-empty line below it.
    public static String payload(String blockText) {
        String[] lines = blockText.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = stripTag(lines[i]);
            if (INSTRUCTION.matcher(line).find()) {
                // Taking the last colon means the text after it is the payload even if the
                // instruction itself contains a colon earlier.
                int colon = line.lastIndexOf(':');
                if (colon >= 0) {
                    String after = line.substring(colon + 1).strip();
                    if (!after.isEmpty() && !JUNK.matcher(after).find()) {
                        return after;
                    }
                }
                // When nothing usable follows the colon, the first non-empty line below is tried;
                // the search stops at junk, at a game-over line or at another instruction, and
                // then the outer loop moves on to later instruction lines.
                int j = i + 1;
                while (j < lines.length) {
                    String next = stripTag(lines[j]);
                    if (!next.isEmpty()) {
                        if (JUNK.matcher(next).find() || QuickDetect.isGameOver(next) || INSTRUCTION.matcher(next).find()) {
                            break;
                        }
                        return next;
                    }
                    j++;
                }
            }
        }
        return null;
    }

    // Removes a short leading "[...]" tag and any leading arrow/bullet markers.
    private static String stripTag(String line) {
        String s = line.strip();
        // 93 is the code for ']', so a tag is removed only when it closes within the first ten
        // characters, as in "[Game] Unscramble: abc".
        if (s.startsWith("[") && s.indexOf(93) > 0 && s.indexOf(93) < 10) {
            s = s.substring(s.indexOf(93) + 1);
        }
        // Leading arrow, bullet or pipe characters are removed after the tag, so "» dnamoid"
        // becomes "dnamoid".
        return s.strip().replaceFirst("^[▶►▸»>•·→➜➤⇒|]+\\s*", "").strip();
    }

    public static String fillGaps(String blockText) {
        // payload may be null here, and it is passed on to McNames.fillGaps unchanged.
        return McNames.fillGaps(payload(blockText));
    }

    public static String unscrambleNames(String blockText) {
        String p = payload(blockText);
        // The payload must be one to five words made only of letters.
        if (p == null || !p.matches("(?i)[a-z]+(?: [a-z]+){0,4}")) {
            return null;
        }
        String name = McNames.unscramble(p);
        if (name == null) {
            return null;
        }
        // The name found is lowercased before being passed to McNames.matchCase along with the
        // original payload.
        return McNames.matchCase(p, name.toLowerCase(Locale.ROOT));
    }

    public static String scramblePayload(String blockText) {
        String p = payload(blockText);
        // This gives the same one-to-five-word letters-only check as unscrambleNames, but returns
        // the scrambled text itself.
        if (p == null || !p.matches("(?i)[a-z]+(?: [a-z]+){0,4}")) {
            return null;
        }
        return p;
    }

    /**
     * The lazy group stops at the question mark, so "Which mob drops an ender pearl?" captures
     * "ender pearl".
     */
    private static final Pattern MOB_DROP = Pattern.compile("(?i)\\b(?:what|which)\\s+(?:mob|creature|entity)\\s+(?:drops?|gives?)\\s+(?:an?\\s+|the\\s+)?([a-z' ]+?)\\s*\\?");
    private static final String[][] DROPS = {new String[]{"prismarine shard", "Guardian"}, new String[]{"prismarine crystal", "Guardian"}, new String[]{"sponge", "Elder Guardian"}, new String[]{"wet sponge", "Elder Guardian"}, new String[]{"blaze rod", "Blaze"}, new String[]{"blaze powder", "Blaze"}, new String[]{"ender pearl", "Enderman"}, new String[]{"ghast tear", "Ghast"}, new String[]{"slimeball", "Slime"}, new String[]{"slime ball", "Slime"}, new String[]{"magma cream", "Magma Cube"}, new String[]{"gunpowder", "Creeper"}, new String[]{"string", "Spider"}, new String[]{"spider eye", "Spider"}, new String[]{"bone", "Skeleton"}, new String[]{"arrow", "Skeleton"}, new String[]{"rotten flesh", "Zombie"}, new String[]{"phantom membrane", "Phantom"}, new String[]{"shulker shell", "Shulker"}, new String[]{"totem of undying", "Evoker"}, new String[]{"nether star", "Wither"}, new String[]{"wither skeleton skull", "Wither Skeleton"}, new String[]{"dragon egg", "Ender Dragon"}, new String[]{"dragon breath", "Ender Dragon"}, new String[]{"ink sac", "Squid"}, new String[]{"glow ink sac", "Glow Squid"}, new String[]{"rabbit hide", "Rabbit"}, new String[]{"rabbit foot", "Rabbit"}, new String[]{"rabbit's foot", "Rabbit"}, new String[]{"leather", "Cow"}, new String[]{"feather", "Chicken"}, new String[]{"egg", "Chicken"}, new String[]{"wool", "Sheep"}, new String[]{"mutton", "Sheep"}, new String[]{"porkchop", "Pig"}, new String[]{"beef", "Cow"}, new String[]{"scute", "Turtle"}, new String[]{"turtle scute", "Turtle"}, new String[]{"armadillo scute", "Armadillo"}, new String[]{"nautilus shell", "Drowned"}, new String[]{"trident", "Drowned"}, new String[]{"copper ingot", "Drowned"}, new String[]{"gold nugget", "Zombified Piglin"}, new String[]{"glowstone dust", "Witch"}, new String[]{"redstone", "Witch"}, new String[]{"sugar", "Witch"}, new String[]{"emerald", "Vindicator"}, new String[]{"saddle", "Ravager"}, new String[]{"breeze rod", "Breeze"}, new String[]{"echo shard", "Warden"}, new String[]{"sculk catalyst", "Warden"}, new String[]{"honeycomb", "Bee"}, new String[]{"cod", "Cod"}, new String[]{"salmon", "Salmon"}, new String[]{"pufferfish", "Pufferfish"}, new String[]{"tropical fish", "Tropical Fish"}, new String[]{"carrot", "Zombie"}, new String[]{"potato", "Zombie"}, new String[]{"iron ingot", "Iron Golem"}, new String[]{"poppy", "Iron Golem"}, new String[]{"snowball", "Snow Golem"}};

    public static String mobDrop(String blockText) {
        Matcher m = MOB_DROP.matcher(blockText);
        if (!m.find()) {
            return null;
        }
        String item = m.group(1).toLowerCase(Locale.ROOT).strip();
        for (String[] d : DROPS) {
            // Simple plurals are accepted, so "ender pearls" and "tomatoes"-style "-es" forms
            // match the singular entry; the first table row that matches wins.
            if (item.equals(d[0]) || item.equals(d[0] + "s") || item.equals(d[0] + "es")) {
                return d[1];
            }
        }
        return null;
    }

    public static String sortedLetters(String s) {
        // For example, "Tab le!" becomes "abelt": the text is lowercased, everything except a to z
        // is removed, and the letters are sorted.
        char[] c = s.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "").toCharArray();
        Arrays.sort(c);
        return new String(c);
    }

    public static String unscramble(String blockText) {
        String p = payload(blockText);
        // Up to four letter-only words are accepted, and an answer is returned only when McWords
        // reports exactly one match, so an ambiguous scramble yields null.
        if (p == null || !p.matches("(?i)[a-z]+(?: [a-z]+){0,3}")) {
            return null;
        }
        List<String> matches = McWords.matches(p);
        if (matches.size() == 1) {
            return matches.get(0);
        }
        return null;
    }

    public static String reverse(String blockText) {
        String p = payload(blockText);
        // Up to five words of letters or digits are allowed, and the whole string including spaces
        // is reversed, so "dlrow olleh" becomes "hello world".
        if (p != null && p.matches("(?i)[a-z0-9]+(?: [a-z0-9]+){0,4}")) {
            return new StringBuilder(p).reverse().toString();
        }
        return null;
    }

    public static String math(String blockText) {
        String answer;
        // A maths keyword anywhere in the block lets every candidate be evaluated; without one, a
        // candidate needs a question cue such as "?", "=" or a leading "what is".
        boolean mathGame = MATH_WORDS.matcher(blockText).find();
        String p = payload(blockText);
        if (p != null && (mathGame || QUESTION_CUE.matcher(p).find())) {
            answer = evaluate(p);
        } else {
            answer = null;
        }
        if (answer != null) {
            return answer;
        }
        // If the payload gives no result, each line is tried in turn, with any question prefix or
        // colon label removed first.
        for (String line : blockText.split("\n")) {
            String l = stripTag(line);
            if (mathGame || QUESTION_CUE.matcher(l).find()) {
                answer = evaluate(afterPrefix(l));
                if (answer != null) {
                    return answer;
                }
            }
        }
        return null;
    }

    private static final Pattern QUESTION_START = Pattern.compile("(?i)\\b(?:what\\s+is|what's|calculate)\\b\\s*:?\\s*(.*)$");

    private static String afterPrefix(String line) {
        Matcher m = QUESTION_START.matcher(line);
        if (m.find()) {
            return m.group(1);
        }
        // 58 is ':' and 187 is '»', so the text after whichever of them comes last is kept; a line
        // with neither is used whole.
        int cut = Math.max(line.lastIndexOf(58), line.lastIndexOf(187));
        return cut >= 0 ? line.substring(cut + 1) : line;
    }

    private static final Pattern MATH_WORDS = Pattern.compile("(?i)\\b(?:maths?|equation|calculate|solve|sum|arithmetic)\\b");
    private static final Pattern QUESTION_CUE = Pattern.compile("(?i)\\?|=|^\\s*(?:what\\s+is|what's|calculate)\\b");

    // Normalizes word operators and symbols, then evaluates the arithmetic expression.
    private static String evaluate(String line) {
        double v;
        // For example, "What is 12 x 3?" becomes "12*3": the prefix is removed, an "x" between
        // digits becomes "*", and the trailing "?" is stripped.
        String expr = line.toLowerCase(Locale.ROOT).replaceAll("^(?:what\\s+is|what's|calculate|solve)\\s*:?", "").replace("multiplied by", "*").replace("divided by", "/").replaceAll("\\bplus\\b", "+").replaceAll("\\bminus\\b", "-").replaceAll("\\btimes\\b", "*").replace('×', '*').replace('÷', '/').replace('·', '*').replace('−', '-').replaceAll("(?<=\\d)\\s*x\\s*(?=[\\d(])", "*").replaceAll("=\\s*\\?*\\s*$", "").replaceAll("\\?+\\s*$", "").strip();
        // The expression may hold only digits, spaces, dots, commas, operators and parentheses,
        // and it needs a digit, then an operator, then another digit; a bare number such as "42"
        // is rejected.
        if (expr.isEmpty() || !expr.matches("[\\d\\s.,+\\-*/^%()]+") || !expr.matches(".*\\d.*[+\\-*/^%].*\\d.*")) {
            return null;
        }
        try {
            // Commas and spaces are removed before parsing, so "1,000 + 5" becomes "1000+5". Parse
            // errors, division by zero and malformed numbers such as "1.2.3" all surface as
            // RuntimeException.
            v = new Expr(expr.replace(",", "").replace(" ", "")).parse();
        } catch (RuntimeException e) {
            return null;
        }
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            return null;
        }
        // Values within 1e-9 of a whole number are printed without a decimal point, as long as
        // they are below 1e15 in magnitude.
        if (Math.abs(v - Math.rint(v)) < 1.0E-9d && Math.abs(v) < 1.0E15d) {
            return String.valueOf((long) Math.rint(v));
        }
        // Other values are rounded to two decimals and trailing zeros are trimmed, so 10/4 gives
        // "2.50" and then "2.5".
        String s = String.format(Locale.ROOT, "%.2f", Double.valueOf(v));
        return s.replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    // Recursive-descent parser: sum -> product -> power (right-associative) -> unary.
    private static final class Expr {
        private final String s;
        private int pos;

        Expr(String s) {
            this.s = s;
        }

        double parse() {
            double v = sum();
            // Any character left over, such as an unmatched ')', makes the whole expression
            // invalid instead of being ignored.
            if (this.pos != this.s.length()) {
                throw new IllegalArgumentException("trailing input");
            }
            return v;
        }

        private double sum() {
            double v = product();
            // This is left-associative, so "10-3-2" is (10-3)-2 = 5.
            while (this.pos < this.s.length()) {
                char c = this.s.charAt(this.pos);
                if (c == '+') {
                    this.pos++;
                    v += product();
                } else if (c == '-') {
                    this.pos++;
                    v -= product();
                } else {
                    return v;
                }
            }
            return v;
        }

        private double product() {
            double v = power();
            while (this.pos < this.s.length()) {
                char c = this.s.charAt(this.pos);
                if (c == '*') {
                    this.pos++;
                    v *= power();
                } else if (c == '/') {
                    this.pos++;
                    double d = power();
                    if (d == 0.0d) {
                        throw new ArithmeticException("division by zero");
                    }
                    v /= d;
                } else if (c == '%') {
                    this.pos++;
                    double d = power();
                    if (d == 0.0d) {
                        throw new ArithmeticException("division by zero");
                    }
                    // This is Java's floating remainder, whose sign follows the left operand, so
                    // -7%3 gives -1.
                    v %= d;
                } else {
                    return v;
                }
            }
            return v;
        }

        private double power() {
            double base = unary();
            if (this.pos >= this.s.length() || this.s.charAt(this.pos) != '^') {
                return base;
            }
            this.pos++;
            // The recursion makes ^ right-associative, so "2^3^2" is 2^(3^2) = 512.
            return Math.pow(base, power());
        }

        private double unary() {
            // A sign is read inside power's base, so "-2^2" parses as (-2)^2 = 4.
            if (this.pos < this.s.length() && this.s.charAt(this.pos) == '-') {
                this.pos++;
                return -unary();
            } else if (this.pos < this.s.length() && this.s.charAt(this.pos) == '+') {
                this.pos++;
                return unary();
            } else if (this.pos < this.s.length() && this.s.charAt(this.pos) == '(') {
                this.pos++;
                double v = sum();
                if (this.pos < this.s.length() && this.s.charAt(this.pos) == ')') {
                    this.pos++;
                    return v;
                }
                throw new IllegalArgumentException("missing )");
            } else {
                int start = this.pos;
                // A number is a run of digits and dots; its validity is left to
                // Double.parseDouble, which throws on input such as "1.2.3".
                while (this.pos < this.s.length() && (Character.isDigit(this.s.charAt(this.pos)) || this.s.charAt(this.pos) == '.')) {
                    this.pos++;
                }
                if (start == this.pos) {
                    throw new IllegalArgumentException("number expected");
                }
                return Double.parseDouble(this.s.substring(start, this.pos));
            }
        }
    }

    /**
     * This requires the answer to end the line, with optional quotes and a final "." or "!", so
     * "The answer was: Diamond!" yields "Diamond".
     */
    private static final Pattern REVEALED = Pattern.compile("(?i)\\b(?:answer|word|solution|phrase)\\s*(?:(?:was|is)\\s*:?|:)\\s*[\"'“]?([^\"'”]+?)[\"'”]?[.!]?\\s*$");

    public static String revealedAnswer(String line) {
        Matcher m = REVEALED.matcher(line.strip());
        if (!m.find()) {
            return null;
        }
        String a = m.group(1).strip();
        // Captures that are empty or longer than 64 characters are rejected.
        if (a.isEmpty() || a.length() > 64) {
            return null;
        }
        return a;
    }

    // Scramble rounds are keyed by sorted letters ("u:"), others by normalized text ("q:").
    public static String roundKey(String blockText, String gameType) {
        String p = payload(blockText);
        String basis = p != null ? p : blockText;
        // A round is treated as a scramble if either the given game type or the block text
        // mentions "scramble".
        boolean scramble = (gameType != null && gameType.contains("scramble")) || blockText.toLowerCase(Locale.ROOT).contains("scramble");
        // Scramble rounds whose payload contains characters other than letters and spaces fall
        // back to the text key.
        if (!scramble || p == null || !p.matches("(?i)[a-z ]+")) {
            // The lookahead keeps an operator symbol only when a digit follows it, so "What is 5 +
            // 3?" becomes "q:what is 5 + 3", while other punctuation turns into spaces.
            String norm = basis.toLowerCase(Locale.ROOT).replaceAll("\\[(?:system|player)]", "").replaceAll("(?![+\\-*/^%×÷−·]\\s*\\d)[^a-z0-9 ]", " ").replaceAll("\\s+", " ").strip();
            if (norm.length() < 4) {
                return null;
            }
            return "q:" + norm;
        }
        // For example, "dnamoid" gives "u:addimno", so every ordering of the same letters shares
        // one stored answer.
        return "u:" + sortedLetters(p);
    }

    // Entries have the form "trigger => answer"; the first trigger found in the block wins.
    public static String custom(List<String> entries, String blockText) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        String low = blockText.toLowerCase(Locale.ROOT);
        // Iterating over a copy keeps the loop independent of any change made to the list while it
        // runs.
        for (String e : new ArrayList<>(entries)) {
            int arrow = e.indexOf("=>");
            // Requiring arrow > 0 skips entries that start with "=>" or contain no arrow; the
            // trigger is matched as a lowercase substring of the block.
            if (arrow > 0) {
                String trigger = e.substring(0, arrow).strip().toLowerCase(Locale.ROOT);
                String answer = e.substring(arrow + 2).strip();
                if (!trigger.isEmpty() && !answer.isEmpty() && low.contains(trigger)) {
                    return answer;
                }
            }
        }
        return null;
    }
}
