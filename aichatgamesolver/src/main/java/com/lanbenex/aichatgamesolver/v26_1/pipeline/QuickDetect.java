package com.lanbenex.aichatgamesolver.v26_1.pipeline;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local, model-free heuristics: detect *that* a burst is a chat-game round,
 * and for unscramble and reverse rounds pull out the payload and try to
 * solve it without a model call.
 */
public final class QuickDetect {

    /**
     * Static helpers only; never instantiated.
     */
    private QuickDetect() {}

    // Result/recap announcements: the round is already over and there is
    // nothing left to answer. Also catches past-tense result reports
    // ("<name> answered it correctly", "has guessed the number").
    // Does NOT match bare "first try/shot".
    private static final Pattern GAME_OVER = Pattern.compile(
            "(?i)time'?s up|nobody answered|no one answered|nobody got it"
                    + "|\\banswered\\s+(?:it\\s+)?(?:correctly|first|right)\\b|\\bhas\\s+(?:answered|guessed)\\b"
                    + "|\\bguessed\\s+(?:it|the\\s+(?:number|word|answer)|correctly|right)\\b"
                    + "|\\bgot\\s+it\\b"
                    + "|\\bcorrect\\s+answer\\s+(?:was|is)\\b|\\bwas\\s+correct\\b|\\bthe\\s+number\\s+was\\b|\\bwas\\s+the\\s+first\\b"
                    + "|\\bgame\\s+(?:is\\s+)?over\\b|\\bround\\s+(?:is\\s+)?over\\b"
                    + "|answer\\s*(?:was|:)|winner:|\\bwon the\\b|\\bhas won\\b|\\bsolved\\b"
                    + "|better luck next time|\\bno winners\\b");

    /**
     * Searches the whole text, so a single recap line anywhere in a burst marks the entire burst
     * as over.
     */
    public static boolean isGameOver(String text) {
        return GAME_OVER.matcher(text.toLowerCase(Locale.ROOT)).find();
    }

    // Info-only announcements about the chat-game feature itself ("Every few
    // minutes a chat game pops up ... Be the first to answer and win a
    // lootbox!"). They carry no puzzle payload, so there is nothing to answer.
    // Phrases mirror the model classifier's INFORMATIONAL/EXPLAINER rule; a
    // message carrying an actual payload (unscramble or reverse payload, math
    // question) is never suppressed.
    private static final Pattern INFO_ANNOUNCEMENT = Pattern.compile(
            "(?i)every\\s+(?:few\\s+)?(?:minutes|seconds|rounds?)"
                    + "|pops?\\s+up\\b|keep\\s+an\\s+eye\\s+on\\b|stay\\s+tuned\\b"
                    + "|look\\s+out\\s+for\\b|keep\\s+watch\\b"
                    + "|chat\\s+games?\\s+(?:happen|appear|run|pop|start)\\b"
                    + "|be\\s+the\\s+first\\s+to\\s+answer\\s+and\\s+win\\b|win\\s+a\\s+(?:random\\s+)?lootbox\\b");

    // A math question promises an action (solve it) — not informational.
    private static final Pattern MATH_QUESTION =
            Pattern.compile("(?i)\\bwhat\\s+is\\s+\\d|\\d\\s*[+\\-x*\\/^]\\s*\\d");

    public static boolean isInfoAnnouncement(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        // A blurb that also carries a payload stays a round. For example, "... pops up! What is 12
        // x 7" is not suppressed, because MATH_QUESTION finds "12 x 7".
        if (!INFO_ANNOUNCEMENT.matcher(lower).find()) return false;
        return !UNSCRAMBLE_PAYLOAD.matcher(lower).find()
                && !REVERSE_PAYLOAD.matcher(lower).find()
                && !MATH_QUESTION.matcher(lower).find();
    }

    /**
     * The scrambled words of the LAST unscramble payload in the block (the
     * round prompt; earlier unscramble mentions are instructions), or null.
     * A payload never spans lines.
     */
    public static String extractScramble(String blockText) {
        // Runs on the original text, not a lowercased copy, so capitals in the payload survive for
        // case-checked rounds. For example, "Unscramble this: tCu oppCre isSatr" gives "tCu oppCre
        // isSatr".
        Matcher m = UNSCRAMBLE_PAYLOAD.matcher(blockText);
        String last = null;
        while (m.find()) last = m.group(1).strip();
        return last;
    }

    // An "unscramble" keyword followed on the same line by the scrambled
    // words (up to four). Filler ("...the word:", "...letters:", "...this:"),
    // separators (":" / "-") and other non-letters may stand between the
    // keyword and the payload.
    private static final Pattern UNSCRAMBLE_PAYLOAD = Pattern.compile(
            "(?i)\\bunscramble\\b"                              // keyword
                    + "(?:\\s+(?:the|this|a)\\b)?"                                // optional article
                    + "(?:\\s+(?:word|words|phrase|letters?|text|it)\\b)?"        // optional object
                    + "[^a-z\n]*"                                                 // filler/separators up to first letter
                    + "([a-z][a-z]*(?:[ \t]+[a-z][a-z]*){0,3})");                 // payload

    /**
     * A "flip/reverse" keyword, anything up to a colon on the same line, then
     * the payload words (up to four).
     */
    private static final Pattern REVERSE_PAYLOAD = Pattern.compile(
            "(?i)\\b(?:flip|reverse)\\b[^\\n:]*:[ \\t]*"
                    + "([a-z][a-z]*(?:[ \t]+[a-z][a-z]*){0,3})");

    /** Last reverse-round payload in the block, or null. */
    public static String extractReversePayload(String text) {
        Matcher m = REVERSE_PAYLOAD.matcher(text);
        String last = null;
        while (m.find()) last = m.group(1).strip();
        return last;
    }

    /**
     * The character-exact reverse of the last reverse-round payload, or null
     * if there is none.
     */
    public static String localReverse(String text) {
        // Example: "Flip this word: kcolb dnomaid" gives "diamond block". Payloads are ASCII
        // letters and spaces only, so a plain character-by-character reverse is exact.
        String payload = extractReversePayload(text);
        return payload == null ? null : new StringBuilder(payload).reverse().toString();
    }

    // Game-type phrases, checked in order; the first match wins.
    private static final Object[][] DETECTORS = {
            {"unscramble", Pattern.compile("(?i)\\bunscramble\\b")},
            {"fill gaps", Pattern.compile(
                    "(?i)\\bfill\\s+(?:in\\s+)?the\\s+(?:gaps?|blanks?|missing)\\b|\\bmissing\\s+letters\\b")},
            {"reverse", Pattern.compile("(?i)\\b(?:un)?reverse\\b|\\bflip\\b")},
            {"math", Pattern.compile("(?i)\\bquick\\s+ma?ths?\\b|\\bsolve\\s+the\\s+(?:equation|problem|sum)\\b|\\bmaths?\\s+(?:wizard|game|quiz|question)\\b")},
            {"race", Pattern.compile("(?i)first\\s+(?:one\\s+)?to\\s+(?:type|answer|guess|unscramble)\\b")},
            {"guess", Pattern.compile("(?i)\\bguess\\s+the\\b")},
            {"trivia", Pattern.compile("(?i)\\btrivia\\b|\\briddle\\b|\\banswer\\s+the\\s+question\\b")},
            {"type-phrase", Pattern.compile("(?i)\\btype\\s+(?:this|the\\s+(?:word|phrase|answer))\\b")},
            {"decode", Pattern.compile("(?i)\\bdecode\\b")},
            {"chat game", Pattern.compile("(?i)chat[\\s-]?game")},
    };

    /** Returns a short game-type label, or null if this burst isn't a chat-game round. */
    public static String detect(String burstText) {
        // Both vetoes run before any detector, so a recap or a blurb that mentions "unscramble" or
        // "chat game" is still rejected.
        if (isInfoAnnouncement(burstText)) return null; // feature blurb, no round
        String text = burstText.toLowerCase(Locale.ROOT);
        if (GAME_OVER.matcher(text).find()) return null; // result/recap, not a round
        // Order matters. "unscramble" comes before "race", so "First to unscramble ..." is
        // labelled unscramble, and the generic "chat game" pattern comes last as a catch-all.
        for (Object[] d : DETECTORS) {
            if (((Pattern) d[1]).matcher(text).find()) return (String) d[0];
        }
        return null;
    }

    /**
     * Solve an unscramble round locally: look up each extracted payload in
     * {@link McWords}. Returns the match of the first payload that has exactly
     * one; otherwise null so the caller escalates to the model.
     */
    public static String localUnscramble(String burstText) {
        // Scan payload matches from first to last; a payload with no match or
        // an ambiguous one is skipped.
        Matcher m = UNSCRAMBLE_PAYLOAD.matcher(burstText);
        // Unlike extractScramble, which keeps the last payload, this returns the first payload
        // with a single match. A payload with zero or several matches moves the scan on to the
        // next payload.
        while (m.find()) {
            String candidate = m.group(1).strip();
            List<String> matches = McWords.matches(candidate);
            if (matches.size() == 1) return matches.get(0);
        }
        return null;
    }
}
