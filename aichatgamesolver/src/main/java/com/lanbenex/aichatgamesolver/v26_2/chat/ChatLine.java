package com.lanbenex.aichatgamesolver.v26_2.chat;

/**
 * One incoming chat line with the signals derived from it.
 *
 * <p>{@link #plain} is the visible text with legacy {@code §}-codes stripped. {@link #origin} records whether the
 * line was classified as player chat or as a system message. {@link #senderName} is the sender for player-chat lines
 * when known (empty otherwise). {@link #styleSegments} is the number of runs of identically-styled text.
 */
public final class ChatLine {

    public enum Origin { PLAYER, SYSTEM }

    public final long timeMs;
    public final String plain;
    public final Origin origin;
    public final String senderName;
    public final int styleSegments;
    /**
     * Symbols per letter, with the letter count floored at 1; never negative.
     */
    public final double symbolRatio;
    public final boolean hasCapsWord;

    public ChatLine(long timeMs, String plain, Origin origin, String senderName,
                    int styleSegments, double symbolRatio, boolean hasCapsWord) {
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

    /** Tag derived from origin and sender: "system", "player" or "player:&lt;name&gt;". */
    public String originTag() {
        if (!fromPlayer()) return "system";
        // senderName must be non-null; ChatIngestor always passes "" when there is no sender.
        return senderName.isEmpty() ? "player" : "player:" + senderName;
    }
}
