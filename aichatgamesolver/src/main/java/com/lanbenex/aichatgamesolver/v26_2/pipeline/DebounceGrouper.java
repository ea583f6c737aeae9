package com.lanbenex.aichatgamesolver.v26_2.pipeline;

import com.lanbenex.aichatgamesolver.v26_2.chat.ChatLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds detector-flagged lines until the feed has been quiet for the debounce
 * window, then hands the burst over as one block.
 *
 * A pure time-based state machine (no Minecraft state). A safety cap flushes
 * early once the burst fills up.
 */
public final class DebounceGrouper {
    /** Flush early once this many flagged lines have piled up, however chatty the feed. */
    private static final int MAX_PENDING = 12;

    private final List<ChatLine> pending = new ArrayList<>();
    private long deadlineMs = -1;
    private long firstAddedAtMs = -1;

    /**
     * Each flagged line pushes the deadline back, so the burst waits for quiet: lines at 0, 300
     * and 600 ms with a 1000 ms debounce flush at 1600. The twelfth pending line sets the deadline
     * to now, so the next poll flushes.
     */
    public void onFlagged(ChatLine line, long nowMs, long debounceMs) {
        boolean wasEmpty = pending.isEmpty();
        pending.add(line);
        // Only the first line of a burst sets the start time; later lines leave it unchanged.
        if (wasEmpty) firstAddedAtMs = nowMs;
        // The cap overrides the usual quiet window so a busy feed can never
        // hold a burst indefinitely.
        deadlineMs = nowMs + (pending.size() >= MAX_PENDING ? 0 : debounceMs);
    }

    /** Time of the first line in the currently-buffered burst, or -1 when empty. */
    public long firstPendingAtMs() {
        return firstAddedAtMs;
    }

    /** Number of buffered lines not sent by the player. */
    public int pendingNonPlayerCount() {
        int n = 0;
        for (ChatLine line : pending) if (!line.fromPlayer()) n++;
        return n;
    }

    /** Returns the accumulated burst once due, else {@code null}. */
    public List<ChatLine> pollDue(long nowMs) {
        if (pending.isEmpty() || nowMs < deadlineMs) return null;
        // A copy is returned, so clearing pending afterwards leaves the caller's list intact.
        List<ChatLine> burst = new ArrayList<>(pending);
        pending.clear();
        deadlineMs = -1;
        firstAddedAtMs = -1;
        return burst;
    }

    /** Drop the buffered burst without flushing it. */
    public void clear() {
        pending.clear();
        deadlineMs = -1;
        firstAddedAtMs = -1;
    }
}
