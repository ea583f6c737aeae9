package com.lanbenex.aichatgamesolver.v26_3.pipeline;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cheap keyword screen that labels which kind of chat game a burst looks like,
 * plus detectors for finished rounds and informational notices, and local
 * solvers for unscramble and reverse payloads that need no LLM call.
 */
public final class QuickDetect {

    private QuickDetect() {}

    // ---- Chat-game over: the round is finished, its answer must never be acted on

    /**
     * Phrasings of a finished round. Result announcements usually contain the
     * game title and keywords, so without this gate a solve could fire on a
     * winner or reveal line.
     */
    private static final Pattern GAME_OVER = Pattern.compile("(?i)"
            // no winner / nobody answered
            + "time'?s up|nobody answered|no one answered|nobody got it"
            // winner reports
            + "|\\banswered\\s+(?:it\\s+)?(?:correctly|first|right)\\b"
            + "|\\bhas\\s+(?:answered|guessed)\\b"
            + "|\\bguessed\\s+(?:it|the\\s+(?:number|word|answer)|correctly|right)\\b"
            + "|\\bgot\\s+it\\b"
            // finished-round reveals
            + "|\\bcorrect\\s+answer\\s+(?:was|is)\\b|\\bwas\\s+correct\\b|\\bthe\\s+number\\s+was\\b|\\bwas\\s+the\\s+first\\b"
            + "|\\bgame\\s+(?:is\\s+)?over\\b|\\bround\\s+(?:is\\s+)?over\\b"
            // explicit answer reveals / results
            + "|answer\\s*(?:was|:)|winner:|\\bwon the\\b|\\bhas won\\b|\\bsolved\\b|better luck next time|\\bno winners\\b");

    /** True when the text reads as a finished round whose answer must not be acted on. */
    public static boolean isGameOver(String text) {
        // Locale.ROOT keeps lowercasing free of locale rules such as the Turkish dotless i. text
        // must not be null.
        return GAME_OVER.matcher(text.toLowerCase(Locale.ROOT)).find();
    }

    /**
     * Phrasing of an INFORMATIONAL notice about the chat-games feature rather than
     * an actual round, e.g. "Every few minutes a Chat Game pops up. Be the first to
     * answer and win a lootbox!" or "Keep an eye on chat!". Such lines read like a
     * puzzle but carry no payload.
     */
    private static final Pattern INFO_ANNOUNCEMENT = Pattern.compile("(?i)"
            // periodic / interval phrasing
            + "every\\s+(?:few\\s+)?(?:minutes|seconds|rounds?)"
            + "|pops?\\s+up\\b"
            + "|keep\\s+an\\s+eye\\s+on\\b"
            + "|stay\\s+tuned\\b"
            + "|look\\s+out\\s+for\\b"
            + "|keep\\s+watch\\b"
            + "|chat\\s+games?\\s+(?:happen|appear|run|pop|start)\\b|be\\s+the\\s+first\\s+to\\s+answer\\s+and\\s+win\\b"
            + "|win\\s+a\\s+(?:random\\s+)?lootbox\\b");

    /** Markers that a math question accompanies the hook. */
    private static final Pattern MATH_QUESTION =
            Pattern.compile("(?i)\\bwhat\\s+is\\s+\\d|\\d\\s*[+\\-x*\\/^]\\s*\\d");

    /**
     * This is true only when an info phrasing is present and no scramble, reverse or math payload
     * is. "Every few minutes a Chat Game pops up" gives true, while "Keep an eye on chat! what is
     * 3 + 4" gives false.
     */
    public static boolean isInfoAnnouncement(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        if (!INFO_ANNOUNCEMENT.matcher(lower).find()) return false;
        // A line that ALSO carries a scramble, reverse payload or math question
        // is a real round wearing a feature-hype prefix, not an info blurb.
        return !UNSCRAMBLE_PAYLOAD.matcher(lower).find()
                && !REVERSE_PAYLOAD.matcher(lower).find()
                && !MATH_QUESTION.matcher(lower).find();
    }

    /** Latest unscramble payload in the block (up to 4 words), or null if none. */
    public static String extractScramble(String blockText) {
        // The last match wins, so in an oldest-first block the newest prompt is used. Matching
        // runs on the original text, so the payload keeps its capitals, which the capitals rule
        // relies on. The payload must be on the same line as "unscramble", and only up to 4 words
        // are taken. For example, "Unscramble this word: gpwrs" gives "gpwrs".
        Matcher m = UNSCRAMBLE_PAYLOAD.matcher(blockText);
        String last = null;
        while (m.find()) last = m.group(1).strip();
        return last;
    }

    // ---- Local solver: a pristine single-mode unscramble needs no LLM

    /**
     * The unscramble prompt's payload, colon or not: "unscramble: turg",
     * "Unscramble this word: gpwrs", "Unscramble the word manzain". Captures a
     * run of up to 4 alphabetic words.
     */
    private static final Pattern UNSCRAMBLE_PAYLOAD = Pattern.compile(
            "(?i)\\bunscramble\\b(?:\\s+(?:the|this|a)\\b)?(?:\\s+(?:word|words|phrase|letters?|text|it)\\b)?"
                    + "[^a-z\\n]*([a-z][a-z]*(?:[ \\t]+[a-z][a-z]*){0,3})");
    /** Reverse payloads require a ':' before the word run. */
    private static final Pattern REVERSE_PAYLOAD = Pattern.compile(
            "(?i)\\b(?:flip|reverse)\\b[^\\n:]*:[ \\t]*([a-z][a-z]*(?:[ \\t]+[a-z][a-z]*){0,3})");

    /**
     * Latest {@code reverse: <word words>} payload in the text (up to 4 words),
     * or null if none.
     */
    public static String extractReversePayload(String text) {
        // A ':' on the same line after flip or reverse is required, and the last match wins. For
        // example, "Flip this word the right way round: ylswonts duet" gives "ylswonts duet".
        Matcher m = REVERSE_PAYLOAD.matcher(text);
        String last = null;
        while (m.find()) last = m.group(1).strip();
        return last;
    }

    /** Full character reverse as a candidate answer, or null when no payload is present. */
    public static String localReverse(String text) {
        String payload = extractReversePayload(text);
        // This reverses every character including spaces, so word order flips as well. For
        // example, "ylswonts duet" becomes "teud stnowsly".
        return payload == null ? null : new StringBuilder(payload).reverse().toString();
    }

    /**
     * Ordered keyword detectors; the first match decides the label, so the
     * specific modes rank before the generic "chat game" fallback.
     */
    private static final Object[][] DETECTORS = {
            {"unscramble", Pattern.compile("(?i)\\bunscramble\\b")},
            {"fill gaps", Pattern.compile("(?i)\\bfill\\s+(?:in\\s+)?the\\s+(?:gaps?|blanks?|missing)\\b"
                    + "|\\bmissing\\s+letters\\b")},
            {"reverse", Pattern.compile("(?i)\\b(?:(?:un)?reverse|flip)\\b")},
            {"math", Pattern.compile("(?i)\\bquick\\s+ma?ths?\\b|\\bsolve\\s+the\\s+(?:equation|problem|sum)\\b|\\bmaths?\\s+(?:wizard|game|quiz|question)\\b")},
            {"race", Pattern.compile("(?i)first\\s+(?:one\\s+)?to\\s+(?:type|answer|guess|unscramble)\\b")},
            {"guess", Pattern.compile("(?i)\\bguess\\s+the\\b")},
            {"trivia", Pattern.compile("(?i)\\btrivia\\b|\\briddle\\b|\\banswer\\s+the\\s+question\\b")},
            {"type-phrase", Pattern.compile("(?i)\\btype\\s+(?:this|the\\s+(?:word|phrase|answer))\\b")},
            {"decode", Pattern.compile("(?i)\\bdecode\\b")},
            {"chat game", Pattern.compile("(?i)chat[\\s-]?game")},
    };

    /**
     * Returns the game-type label of the first detector that matches the burst,
     * or null if none does. Informational notices and finished rounds never
     * produce a label.
     */
    public static String detect(String burstText) {
        // The info check runs first on the raw text, then the finished-round gate, then the
        // detectors. A block matching either gate gets no label even if it contains "unscramble".
        if (isInfoAnnouncement(burstText)) return null;
        String text = burstText.toLowerCase(Locale.ROOT); // once, not per detector
        // a finished round carries keyword hits but an answer that must never
        // be acted on — no detector may fire on it
        if (GAME_OVER.matcher(text).find()) return null;
        // Rows are tried in array order and the first hit wins. "unscramble" must stay ahead of
        // "race", since "first to unscramble" matches both, and "chat game" must stay last as the
        // fallback. Each row must be {String, Pattern} or the casts throw.
        for (Object[] d : DETECTORS) {
            if (((Pattern) d[1]).matcher(text).find()) return (String) d[0];
        }
        return null;
    }

    /**
     * A candidate answer for an {@code unscramble: <words>} prompt: the first
     * captured word run that {@link McWords#matches} resolves to exactly one
     * word. Returns null when no payload resolves uniquely.
     */
    public static String localUnscramble(String burstText) {
        // Unlike extractScramble, this takes the first run that resolves rather than the last.
        // Zero or several word matches give null, so an ambiguous anagram is never guessed
        // locally.
        Matcher m = UNSCRAMBLE_PAYLOAD.matcher(burstText);
        while (m.find()) {
            String candidate = m.group(1).strip();
            List<String> matches = McWords.matches(candidate);
            if (matches.size() == 1) return matches.get(0);
        }
        return null;
    }
}
