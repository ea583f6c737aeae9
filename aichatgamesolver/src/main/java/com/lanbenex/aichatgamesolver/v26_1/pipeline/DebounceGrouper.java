package com.lanbenex.aichatgamesolver.v26_1.pipeline;

import com.lanbenex.aichatgamesolver.v26_1.chat.ChatLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects messages flagged as likely-game activity during a short window, so a single prompt
 * carries all the fragments of a game round instead of being fired once per message.
 *
 * The window is a QUIET window from the LAST message (it resets on each addition), with a MAX count
 * cap that makes the batch due immediately.
 */
public final class DebounceGrouper {
    private static final int MAX_PENDING = 12;
    /**
     * This class holds no locks, so each instance must be driven from a single thread.
     */
    private final List<ChatLine> pending = new ArrayList<>();
    private long deadlineMs = -1;
    private long firstAddedAtMs = -1;

    /** @param nowMs current time @param debounceMs quiet window. */
    public void onFlagged(ChatLine line, long nowMs, long debounceMs) {
        // The start time is set only by the first line of a batch; later additions don't move it.
        if (pending.isEmpty()) firstAddedAtMs = nowMs;
        pending.add(line);
        // Count cap flushes immediately; otherwise reset the quiet deadline on every add.
        deadlineMs = pending.size() >= MAX_PENDING ? nowMs : nowMs + debounceMs;
    }

    /** When the current pending batch started, or -1 if empty. */
    public long firstPendingAtMs() { return firstAddedAtMs; }

    /** How many pending lines are NOT from the local player (game content). */
    public int pendingNonPlayerCount() {
        int n = 0;
        for (ChatLine l : pending) if (!l.fromPlayer()) n++;
        return n;
    }

    /**
     * Returns the batch once its quiet deadline has passed, and clears it. Otherwise null.
     */
    public List<ChatLine> pollDue(long nowMs) {
        // A deadline equal to nowMs is due, so a capped batch returns on the next poll. Example:
        // added at 1000 with a 500 ms window, it becomes due at 1500 unless another line arrives.
        if (pending.isEmpty() || nowMs < deadlineMs) return null;
        // A copy is returned, so clearing pending does not empty the caller's list.
        List<ChatLine> burst = new ArrayList<>(pending);
        pending.clear();
        deadlineMs = -1;
        firstAddedAtMs = -1;
        return burst;
    }

    /**
     * Drops pending lines without returning them.
     */
    public void clear() {
        pending.clear();
        deadlineMs = -1;
        firstAddedAtMs = -1;
    }
}
