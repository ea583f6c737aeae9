package com.lanbenex.aichatgamesolver.v1_21_11.pipeline;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regex-based game detection without an LLM call: names a game type from a
 * burst, extracts unscramble/reverse payloads, and solves reverse and
 * unambiguous unscramble games locally.
 */
public final class QuickDetect {

    /**
     * Static helpers only; never instantiated.
     */
    private QuickDetect() {}

    // Result/end lines ("Time's up!", "Nobody answered it correctly.",
    // "has guessed the number correctly!") that contain nothing to answer.
    private static final Pattern GAME_OVER = Pattern.compile(
            "(?i)time'?s up|nobody answered|no one answered|nobody got it"
                    + "|\\banswered\\s+(?:it\\s+)?(?:correctly|first|right)\\b"
                    + "|\\bhas\\s+(?:answered|guessed)\\b"
                    + "|\\bguessed\\s+(?:it|the\\s+(?:number|word|answer)|correctly|right)\\b"
                    + "|\\bgot\\s+it\\b|\\bcorrect\\s+answer\\s+(?:was|is)\\b"
                    + "|\\bwas\\s+correct\\b|\\bthe\\s+number\\s+was\\b"
                    + "|\\bwas\\s+the\\s+first\\b|\\bgame\\s+(?:is\\s+)?over\\b"
                    + "|\\bround\\s+(?:is\\s+)?over\\b|answer\\s*(?:was|:)"
                    + "|winner:|\\bwon the\\b|\\bhas won\\b|\\bsolved\\b"
                    + "|better luck next time|\\bno winners\\b");

    /** True when the text contains a game result/end line. */
    public static boolean isGameOver(String text) {
        // Any match counts, including a bare "answer:" or "solved", so a burst that merely
        // contains such wording is treated as finished.
        return GAME_OVER.matcher(text.toLowerCase(Locale.ROOT)).find();
    }

    // Informational *cadence/feature notice* phrases ("Every few minutes a
    // Chat Game pops up. Be the first to answer and win a lootbox!"). They
    // contain no puzzle, so isInfoAnnouncement() vetoes such a burst unless
    // it also carries an unscramble, reverse or math payload.
    private static final Pattern INFO_ANNOUNCEMENT = Pattern.compile(
            "(?i)every\\s+(?:few\\s+)?(?:minutes|seconds|rounds?)|pops?\\s+up\\b"
                    + "|keep\\s+an\\s+eye\\s+on\\b|stay\\s+tuned\\b"
                    + "|look\\s+out\\s+for\\b|keep\\s+watch\\b"
                    + "|chat\\s+games?\\s+(?:happen|appear|run|pop|start)\\b"
                    + "|be\\s+the\\s+first\\s+to\\s+answer\\s+and\\s+win\\b"
                    + "|win\\s+a\\s+(?:random\\s+)?lootbox\\b");

    // A bare numeric question ("what is 13 + 5?", "47-17/22").
    private static final Pattern MATH_QUESTION = Pattern.compile(
            "(?i)\\bwhat\\s+is\\s+\\d|\\d\\s*[+\\-x*\\/^]\\s*\\d");

    /**
     * True when the burst announces/explains the chat-games feature without
     * containing a puzzle or payload to answer — the caller should then stay
     * quiet rather than submit it.
     */
    public static boolean isInfoAnnouncement(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        // Without a cadence phrase the text is never an info notice, whatever else it holds.
        if (!INFO_ANNOUNCEMENT.matcher(lower).find()) return false;
        // A real puzzle must not be dropped by a cadence phrase that merely co-occurs.
        return !UNSCRAMBLE_PAYLOAD.matcher(lower).find()
                && !REVERSE_PAYLOAD.matcher(lower).find()
                && !MATH_QUESTION.matcher(lower).find();
    }

    /**
     * Extracts the LAST unscramble payload from a burst — the scrambled
     * words after the keyword — or null when there is none.
     */
    public static String extractScramble(String blockText) {
        // For example, "Unscramble the word: tac der" yields "tac der". The capture is at most
        // four letter-only words, all on one line.
        Matcher m = UNSCRAMBLE_PAYLOAD.matcher(blockText);
        String last = null;
        while (m.find()) last = m.group(1).strip();
        return last;
    }

    // Payload capture: up to four letter-only words after the "unscramble"
    // keyword (and an optional "the word"-style phrase).
    private static final Pattern UNSCRAMBLE_PAYLOAD = Pattern.compile(
            "(?i)\\bunscramble\\b(?:\\s+(?:the|this|a)\\b)?(?:\\s+(?:word|words|phrase|letters?|text|it)\\b)?[^a-z\n]*([a-z][a-z]*(?:[ \t]+[a-z][a-z]*){0,3})");
    // After flip|reverse a ':' is required; the payload is up to four
    // letter-only words after it.
    private static final Pattern REVERSE_PAYLOAD = Pattern.compile(
            "(?i)\\b(?:flip|reverse)\\b[^\\n:]*:[ \\t]*([a-z][a-z]*(?:[ \\t]+[a-z][a-z]*){0,3})");

    /**
     * The payload of the last reverse/flip game in the text (capped at 4
     * words), or null when there is none.
     */
    public static String extractReversePayload(String text) {
        // For example, "Flip this: tac der" yields "tac der". Without a colon after flip or
        // reverse on the same line, there is no match.
        Matcher m = REVERSE_PAYLOAD.matcher(text);
        String last = null;
        while (m.find()) last = m.group(1).strip();
        return last;
    }

    /**
     * Purely-local reverse game: returns the character-reversed payload, or
     * null when the text has no reverse payload.
     */
    public static String localReverse(String text) {
        String payload = extractReversePayload(text);
        // Reverses the whole payload including spaces, so word order flips too: "tac der" becomes
        // "red cat".
        return payload == null ? null : new StringBuilder(payload).reverse().toString();
    }

    // Detector order matters: the first matching pattern names the game.
    private static final Object[][] DETECTORS = {
        {"unscramble", Pattern.compile("(?i)\\bunscramble\\b")},
        {"fill gaps", Pattern.compile(
                "(?i)\\bfill\\s+(?:in\\s+)?the\\s+(?:gaps?|blanks?|missing)\\b|\\bmissing\\s+letters\\b")},
        {"reverse", Pattern.compile("(?i)\\b(?:(?:un)?reverse|flip)\\b")},
        {"math", Pattern.compile("(?i)\\bquick\\s+ma?ths?\\b|\\bsolve\\s+the\\s+(?:equation|problem|sum)\\b|\\bmaths?\\s+(?:wizard|game|quiz|question)\\b")},
        {"race", Pattern.compile("(?i)first\\s+(?:one\\s+)?to\\s+(?:type|answer|guess|unscramble)\\b")},
        // 'guess' only as 'guess the ...', not conversational 'I guess'.
        {"guess", Pattern.compile("(?i)\\bguess\\s+the\\b")},
        {"trivia", Pattern.compile("(?i)\\btrivia\\b|\\briddle\\b|\\banswer\\s+the\\s+question\\b")},
        {"type-phrase", Pattern.compile("(?i)\\btype\\s+(?:this|the\\s+(?:word|phrase|answer))\\b")},
        {"decode", Pattern.compile("(?i)\\bdecode\\b")},
        // Weakest generic tag last.
        {"chat game", Pattern.compile("(?i)chat[\\s-]?game")},
    };

    /**
     * Returns the detected game type, or null when the burst names no known
     * game. Info/feature announcements and result/end lines are rejected
     * first.
     */
    public static String detect(String burstText) {
        // The info check lowercases on its own, so it is given the raw text.
        if (isInfoAnnouncement(burstText)) return null;
        String text = burstText.toLowerCase(Locale.ROOT);
        if (GAME_OVER.matcher(text).find()) return null;
        for (Object[] d : DETECTORS) {
            // The first match wins. Unscramble sits above race because the race pattern also
            // matches "first to unscramble".
            if (((Pattern) d[1]).matcher(text).find()) return (String) d[0];
        }
        return null;
    }

    /**
     * Purely-local unscramble: for each scramble candidate in order, returns
     * the dictionary word when {@code McWords.matches} admits exactly one;
     * null when no candidate does.
     */
    public static String localUnscramble(String burstText) {
        // Unlike extractScramble, this walks candidates oldest first and stops at the first one
        // with exactly one dictionary match. Zero or several matches move on to the next
        // candidate.
        Matcher m = UNSCRAMBLE_PAYLOAD.matcher(burstText);
        while (m.find()) {
            String candidate = m.group(1).strip();
            List<String> matches = McWords.matches(candidate);
            if (matches.size() == 1) return matches.get(0);
        }
        return null;
    }
}
