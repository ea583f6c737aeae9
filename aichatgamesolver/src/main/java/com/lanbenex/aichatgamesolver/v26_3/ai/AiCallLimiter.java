package com.lanbenex.aichatgamesolver.v26_3.ai;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Client-side hard cap on AI calls within a rolling hour.
 */
public final class AiCallLimiter {
    private static final long HOUR_MS = 60L * 60L * 1000L;
    /**
     * Timestamps of granted calls, oldest first. Shared by all callers and guarded by the class
     * lock.
     */
    private static final Deque<Long> calls = new ArrayDeque<>();

    private AiCallLimiter() {
    }

    /** Records and allows one call if under the cap, else returns false. */
    public static synchronized boolean tryAcquire(int perHour) {
        if (perHour <= 0) {
            return true; // 0 = no client-side limit
        }
        long now = System.currentTimeMillis();
        // The comparison is strict, so a call exactly one hour old still counts.
        while (!calls.isEmpty() && now - calls.peekFirst() > HOUR_MS) {
            calls.pollFirst();
        }
        // Rejected attempts are not recorded, so retries do not extend the block.
        if (calls.size() >= perHour) {
            return false;
        }
        calls.addLast(now);
        return true;
    }

    /** Calls recorded within the current rolling hour. */
    public static synchronized int usedLastHour() {
        long now = System.currentTimeMillis();
        while (!calls.isEmpty() && now - calls.peekFirst() > HOUR_MS) {
            calls.pollFirst();
        }
        return calls.size();
    }
}
