/*
 * Groups chat lines flagged as possible game text into bursts so that a multi-line game
 * announcement is handled as one block. onFlagged adds a line and moves the deadline, and pollDue
 * hands over the whole batch once the deadline has passed and then resets the state. The
 * first-line time and the non-player count let callers inspect the pending batch before it is
 * released.
 */
package com.lanbenex.aichatgamesolver.v26_3.pipeline;

import com.lanbenex.aichatgamesolver.v26_3.chat.ChatLine;

import java.util.ArrayList;
import java.util.List;

public final class DebounceGrouper {
    private static final int MAX_PENDING = 12;
    private final List<ChatLine> pending = new ArrayList();
    private long deadlineMs = -1;
    /**
     * This holds -1 whenever nothing is pending, and it is reset by both pollDue and clear.
     */
    private long firstAddedAtMs = -1;

    // A full batch becomes due immediately; otherwise each new line pushes the deadline back.
    public void onFlagged(ChatLine line, long nowMs, long debounceMs) {
        boolean wasEmpty = this.pending.isEmpty();
        this.pending.add(line);
        if (wasEmpty) {
            this.firstAddedAtMs = nowMs;
        }
        // For example, with debounceMs 1500, lines at 0 and 1000 ms give a deadline of 2500; when
        // the twelfth line arrives, the deadline becomes nowMs.
        this.deadlineMs = nowMs + (this.pending.size() >= 12 ? 0 : debounceMs);
    }

    public long firstPendingAtMs() {
        return this.firstAddedAtMs;
    }

    public int pendingNonPlayerCount() {
        int n = 0;
        for (ChatLine line : this.pending) {
            if (!line.fromPlayer()) {
                n++;
            }
        }
        return n;
    }

    public List<ChatLine> pollDue(long nowMs) {
        // This returns null until the batch exists and the deadline has been reached; a deadline
        // equal to nowMs counts as due.
        if (this.pending.isEmpty() || nowMs < this.deadlineMs) {
            return null;
        }
        List<ChatLine> burst = new ArrayList<>(this.pending);
        this.pending.clear();
        this.deadlineMs = -1;
        this.firstAddedAtMs = -1;
        return burst;
    }

    public void clear() {
        this.pending.clear();
        this.deadlineMs = -1;
        this.firstAddedAtMs = -1;
    }
}
