package com.lanbenex.aichatgamesolver.v1_21_11.chat;

/** One normalized chat line plus metadata about its text and styling. */
public final class ChatLine {

    /** Where the message came from. */
    public enum Origin { PLAYER, SYSTEM }

    /**
     * Wall-clock milliseconds at the moment of ingestion.
     */
    public final long timeMs;
    /** Plain text with `§` color/format codes stripped. */
    public final String plain;
    public final Origin origin;
    /** Sender name for signed player-chat lines; empty otherwise. */
    public final String senderName;
    /**
     * Style runs across non-blank leaves; 0 when there are none.
     */
    public final int styleSegments;
    /**
     * Symbols per letter, with the letter count clamped to at least 1.
     */
    public final double symbolRatio;
    public final boolean hasCapsWord;

    public ChatLine(long timeMs, String plain, Origin origin, String senderName, int styleSegments,
                    double symbolRatio, boolean hasCapsWord) {
        this.timeMs = timeMs;
        this.plain = plain;
        this.origin = origin;
        this.senderName = senderName;
        this.styleSegments = styleSegments;
        this.symbolRatio = symbolRatio;
        this.hasCapsWord = hasCapsWord;
    }

    public boolean fromPlayer() {
        return origin == Origin.PLAYER;
    }

    /** The origin tag — "system", "player" (no sender name), or "player:<name>". */
    public String originTag() {
        if (!fromPlayer()) {
            return "system";
        }
        // System lines that were promoted to PLAYER have an empty sender and tag as "player".
        return senderName.isEmpty() ? "player" : "player:" + senderName;
    }
}
