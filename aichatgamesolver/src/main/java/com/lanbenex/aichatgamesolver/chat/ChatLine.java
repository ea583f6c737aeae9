package com.lanbenex.aichatgamesolver.chat;

/**
 * One observed chat line plus derived features used by the prefilter and prompts.
 */
public final class ChatLine {
    /** Sender category. Server-dependent: some servers report player
     *  chat as a system message (landing in {@link #SYSTEM}). */
    public enum Origin {
        PLAYER,
        SYSTEM
    }

    /**
     * Wall-clock milliseconds taken when the line was ingested.
     */
    public final long timeMs;
    /** Legacy formatting codes already stripped out. */
    public final String plain;
    public final Origin origin;
    /** Sender name for {@link Origin#PLAYER} chat when known, otherwise empty. */
    public final String senderName;
    /** Number of contiguous style runs in the message. */
    public final int styleSegments;
    /** Non-alphanumeric, non-space characters / max(1, letters). */
    public final double symbolRatio;
    /** Any run of ≥4 consecutive capital letters. */
    public final boolean hasCapsWord;

    /**
     * Values are stored exactly as given, with no checks. senderName must not be null, because
     * originTag calls isEmpty on it.
     */
    public ChatLine(
            long timeMs,
            String plain,
            Origin origin,
            String senderName,
            int styleSegments,
            double symbolRatio,
            boolean hasCapsWord) {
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

    /**
     * Origin tag: {@code system}, {@code player}, or {@code player:<name>} when
     * the sender name is known.
     */
    public String originTag() {
        // SYSTEM lines always give "system", even if a sender name is set.
        if (!fromPlayer()) {
            return "system";
        }
        // A PLAYER line with an empty name gives "player". Otherwise the name is appended after
        // "player:".
        return senderName.isEmpty() ? "player" : "player:" + senderName;
    }
}
