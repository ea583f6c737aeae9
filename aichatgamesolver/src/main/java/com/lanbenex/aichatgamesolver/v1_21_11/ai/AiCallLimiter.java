package com.lanbenex.aichatgamesolver.v1_21_11.ai;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Client-side cap on AI calls: at most {@code perHour} calls in any rolling
 * one-hour window.
 */
public final class AiCallLimiter {

    /**
     * 3,600,000 ms.
     */
    private static final long HOUR_MS = 60L * 60L * 1000L;

    /** Timestamps (epoch millis) of recent calls, oldest first. Guarded by {@code synchronized}. */
    private static final Deque<Long> calls = new ArrayDeque<>();

    private AiCallLimiter() {
    }

    /**
     * Atomically records an attempted call if it is within the cap.
     *
     * @param perHour max calls per rolling hour; {@code <= 0} means unlimited
     *                (always allowed, nothing recorded).
     * @return {@code true} if the call may proceed ({@code perHour <= 0}, or it
     *         fits under the cap and has now been recorded); {@code false} if
     *         the window is already full and nothing is recorded.
     */
    public static synchronized boolean tryAcquire(int perHour) {
        // Unlimited calls are not recorded, so usedLastHour does not count them.
        if (perHour <= 0) return true;
        long now = System.currentTimeMillis();
        while (!calls.isEmpty() && now - calls.peekFirst() > HOUR_MS) calls.pollFirst();
        // A call exactly one hour old still counts. Example with perHour 3 and calls at 0, 10 and
        // 20 minutes: a call at 30 minutes is refused, and one just after 60 minutes is allowed.
        // Refused attempts are never recorded.
        if (calls.size() >= perHour) return false;
        calls.addLast(now);
        return true;
    }

    /** How many calls fall in the current rolling window. */
    public static synchronized int usedLastHour() {
        // Also prunes expired entries, so this read changes the deque.
        long now = System.currentTimeMillis();
        while (!calls.isEmpty() && now - calls.peekFirst() > HOUR_MS) calls.pollFirst();
        return calls.size();
    }
}
