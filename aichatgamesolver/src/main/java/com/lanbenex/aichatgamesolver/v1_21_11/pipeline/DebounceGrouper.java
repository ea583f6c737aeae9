package com.lanbenex.aichatgamesolver.v1_21_11.pipeline;

import com.lanbenex.aichatgamesolver.v1_21_11.chat.ChatLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups rapid-fire flagged lines into one solver call.
 * Every new line resets the quiet-window deadline; once MAX_PENDING lines are
 * pending, the batch is due immediately.
 */
public final class DebounceGrouper {
    /**
     * When the 12th line arrives, the batch is due at once instead of waiting for quiet.
     */
    private static final int MAX_PENDING = 12;

    private final List<ChatLine> pending = new ArrayList<>();
    /**
     * -1 means nothing is pending.
     */
    private long deadlineMs = -1L;
    private long firstAddedAtMs = -1L;

    /**
     * Each line pushes the deadline out. With debounceMs 500 and lines at t=0 and t=300, the
     * deadline is 800.
     */
    public void onFlagged(ChatLine line, long nowMs, long debounceMs) {
        boolean wasEmpty = pending.isEmpty();
        pending.add(line);
        // Set only when a burst starts, so it stays at the first line even as the deadline moves.
        if (wasEmpty) firstAddedAtMs = nowMs;
        deadlineMs = nowMs + (pending.size() >= MAX_PENDING ? 0 : debounceMs);
    }

    /** Timestamp the current burst started, or -1 if empty. */
    public long firstPendingAtMs() { return firstAddedAtMs; }

    /** Number of non-player lines in the current pending burst. */
    public int pendingNonPlayerCount() {
        int n = 0;
        for (ChatLine line : pending) if (!line.fromPlayer()) n++;
        return n;
    }

    /** Returns the batch when its quiet window has elapsed, else null. */
    public List<ChatLine> pollDue(long nowMs) {
        // A time equal to the deadline already counts as due.
        if (pending.isEmpty() || nowMs < deadlineMs) return null;
        // A copy is returned so that clearing pending does not empty the caller's batch.
        List<ChatLine> burst = new ArrayList<>(pending);
        pending.clear();
        deadlineMs = -1L;
        firstAddedAtMs = -1L;
        return burst;
    }

    public void clear() {
        pending.clear();
        deadlineMs = -1L;
        firstAddedAtMs = -1L;
    }
}
