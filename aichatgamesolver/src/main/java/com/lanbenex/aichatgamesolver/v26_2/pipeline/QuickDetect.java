package com.lanbenex.aichatgamesolver.v26_2.pipeline;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cheap, AI-free regex checks for chat-game bursts: game-type keyword
 * detection, round-over and explainer rejection, payload extraction and
 * local reverse/unscramble shortcuts.
 */
public final class QuickDetect {
    /**
     * Static helpers only.
     */
    private QuickDetect() {}

    // Result / end-of-round announcements: the game is OVER, there is nothing
    // left to answer, including the "answer was X" / "Answer: X" reveal shape.
    private static final Pattern GAME_OVER = Pattern.compile(
            "(?i)time'?s up|nobody answered|no one answered|nobody got it"
                    + "|\\banswered\\s+(?:it\\s+)?(?:correctly|first|right)\\b"
                    + "|\\bhas\\s+(?:answered|guessed)\\b"
                    + "|\\bguessed\\s+(?:it|the\\s+(?:number|word|answer)|correctly|right)\\b"
                    + "|\\bgot\\s+it\\b"
                    + "|\\bcorrect\\s+answer\\s+(?:was|is)\\b|\\bwas\\s+correct\\b"
                    + "|\\bthe\\s+number\\s+was\\b|\\bwas\\s+the\\s+first\\b"
                    + "|\\bgame\\s+(?:is\\s+)?over\\b|\\bround\\s+(?:is\\s+)?over\\b"
                    + "|answer\\s*(?:was|:)|winner:|\\bwon the\\b|\\bhas won\\b"
                    + "|\\bsolved\\b|better luck next time|\\bno winners\\b");

    /** True when the burst text is a round-over/result announcement. */
    public static boolean isGameOver(String text) {
        // A single hit anywhere rejects the whole burst, even when the same text also carries a
        // fresh round. Broad tokens such as "solved" or "got it" are enough.
        return GAME_OVER.matcher(text.toLowerCase(Locale.ROOT)).find();
    }

    // Informational/explainer notices ABOUT the chat-games feature. They carry
    // no puzzle — "Every few minutes a Chat Game pops up. Be the first to
    // answer and win a lootbox!" is not a round to play.
    private static final Pattern INFO_ANNOUNCEMENT = Pattern.compile(
            "(?i)every\\s+(?:few\\s+)?(?:minutes|seconds|rounds?)"
                    + "|pops?\\s+up\\b"
                    + "|keep\\s+an\\s+eye\\s+on\\b"
                    + "|stay\\s+tuned\\b"
                    + "|look\\s+out\\s+for\\b"
                    + "|keep\\s+watch\\b"
                    + "|chat\\s+games?\\s+(?:happen|appear|run|pop|start)\\b"
                    + "|be\\s+the\\s+first\\s+to\\s+answer\\s+and\\s+win\\b"
                    + "|win\\s+a\\s+(?:random\\s+)?lootbox\\b");

    // Actual payloads: a burst carrying one of these is not a mere explainer.
    private static final Pattern UNSCRAMBLE_PAYLOAD = Pattern.compile(
            "(?i)\\bunscramble\\b(?:\\s+(?:the|this|a)\\b)?(?:\\s+(?:word|words|phrase|letters?|text|it)\\b)?"
                    + "[^a-z\n]*([a-z][a-z]*(?:[ \t]+[a-z][a-z]*){0,3})");
    /**
     * Needs a colon after flip or reverse on the same line. The capture is one to four letter-only
     * words, so a digit or punctuation mark ends it. For example, "Flip this word the right way
     * round: ylswonts duet" captures "ylswonts duet".
     */
    private static final Pattern REVERSE_PAYLOAD = Pattern.compile(
            "(?i)\\b(?:flip|reverse)\\b[^\\n:]*:[ \\t]*([a-z][a-z]*(?:[ \\t]+[a-z][a-z]*){0,3})");
    /**
     * 'x' counts as an operator, so "12 x 2" matches, and so does "what is" followed by a digit.
     */
    private static final Pattern MATH_QUESTION = Pattern.compile(
            "(?i)\\bwhat\\s+is\\s+\\d|\\d\\s*[+\\-x*\\/^]\\s*\\d");

    /** True when the burst is a chat-games explainer with no puzzle to answer. */
    public static boolean isInfoAnnouncement(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        // Without an explainer phrase the burst is never treated as an info notice.
        if (!INFO_ANNOUNCEMENT.matcher(lower).find()) return false;
        // Any real payload overrides the explainer cue. "Be the first to answer and win" alongside
        // "what is 12 + 7" is still a round.
        return !UNSCRAMBLE_PAYLOAD.matcher(lower).find()
                && !REVERSE_PAYLOAD.matcher(lower).find()
                && !MATH_QUESTION.matcher(lower).find();
    }

    /** The last scrambled payload of an "unscramble ..." burst, or null. */
    public static String extractScramble(String blockText) {
        // The raw text is matched without lowercasing, so the capture keeps the server's capitals.
        // The payload must sit on the same line as "unscramble", after an optional "the/this/a"
        // and "word/letters" and any non-letters. For example, "Unscramble the word: Nheert rats"
        // yields "Nheert rats".
        Matcher m = UNSCRAMBLE_PAYLOAD.matcher(blockText);
        // Keeps the last match, so when a block holds several rounds, the latest one in the text
        // wins.
        String last = null;
        while (m.find()) last = m.group(1).strip();
        return last;
    }

    /** The flip/reverse payload ("flip this word: ..."), or null (mirrors extractScramble). */
    public static String extractReversePayload(String text) {
        Matcher m = REVERSE_PAYLOAD.matcher(text);
        String last = null;
        while (m.find()) last = m.group(1).strip();
        return last;
    }

    /** Instant character reversal for "flip this word: ..." — null when no payload. */
    public static String localReverse(String text) {
        String payload = extractReversePayload(text);
        // Reverses the whole payload, spaces included, so word order flips with the letters, while
        // the case of each letter is kept.
        return payload == null ? null : new StringBuilder(payload).reverse().toString();
    }

    /**
     * Order matters because the first match wins. Specific types come before the generic "race"
     * and "chat game" cues, so a burst with both "unscramble" and "first to type" reports
     * "unscramble".
     */
    private static final Object[][] DETECTORS = {
            {"unscramble", Pattern.compile("(?i)\\bunscramble\\b")},
            {"fill gaps", Pattern.compile("(?i)\\bfill\\s+(?:in\\s+)?the\\s+(?:gaps?|blanks?|missing)\\b|\\bmissing\\s+letters\\b")},
            {"reverse", Pattern.compile("(?i)\\b(?:(?:un)?reverse|flip)\\b")},
            {"math", Pattern.compile("(?i)\\bquick\\s+ma?ths?\\b|\\bsolve\\s+the\\s+(?:equation|problem|sum)\\b|\\bmaths?\\s+(?:wizard|game|quiz|question)\\b")},
            {"race", Pattern.compile("(?i)first\\s+(?:one\\s+)?to\\s+(?:type|answer|guess|unscramble)\\b")},
            {"guess", Pattern.compile("(?i)\\bguess\\s+the\\b")},
            {"trivia", Pattern.compile("(?i)\\btrivia\\b|\\briddle\\b|\\banswer\\s+the\\s+question\\b")},
            {"type-phrase", Pattern.compile("(?i)\\btype\\s+(?:this|the\\s+(?:word|phrase|answer))\\b")},
            {"decode", Pattern.compile("(?i)\\bdecode\\b")},
            {"chat game", Pattern.compile("(?i)chat[\\s-]?game")},
    };

    /** The first matching game-type keyword present in the burst, or null. */
    public static String detect(String burstText) {
        // Informational explainers are checked FIRST: the bare "chat ?games?"
        // keyword pattern would otherwise fire on them.
        if (isInfoAnnouncement(burstText)) return null;
        // isInfoAnnouncement lowercases for itself, so the lowercasing here serves only the
        // remaining checks.
        String text = burstText.toLowerCase(Locale.ROOT);
        // Result / end-of-round announcements must never be treated as a new
        // round to answer — they often carry the game's own title and
        // keywords, but the game is finished and the revealed text is the
        // answer, not a prompt.
        if (GAME_OVER.matcher(text).find()) return null;
        // Scans in array order and stops at the first hit.
        for (Object[] d : DETECTORS) {
            if (((Pattern) d[1]).matcher(text).find()) return (String) d[0];
        }
        return null;
    }

    /**
     * Instant dictionary unscramble — null unless a payload resolves to
     * exactly ONE match from {@link McWords}.
     */
    public static String localUnscramble(String burstText) {
        Matcher m = UNSCRAMBLE_PAYLOAD.matcher(burstText);
        // Unlike extractScramble, this takes the earliest payload with exactly one dictionary hit.
        // Zero hits or two or more hits skip to the next candidate.
        while (m.find()) { // scan every candidate; first unambiguous hit wins
            String candidate = m.group(1).strip();
            List<String> matches = McWords.matches(candidate);
            if (matches.size() == 1) return matches.get(0);
        }
        return null;
    }
}
