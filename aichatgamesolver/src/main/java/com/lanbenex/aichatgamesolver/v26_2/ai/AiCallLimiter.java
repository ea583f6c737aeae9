package com.lanbenex.aichatgamesolver.v26_2.ai;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Process-wide cap on AI calls per hour.
 */
public final class AiCallLimiter {
    private static final long HOUR_MS = 60 * 60 * 1000L;
    /**
     * Timestamps, oldest first, shared by all callers under the class lock.
     */
    private static final Deque<Long> calls = new ArrayDeque<>();

    private AiCallLimiter() {
    }

    /**
     * Reserves an AI-call slot if the limit has room. {@code perHour <= 0} disables the cap.
     *
     * @return {@code true} if the call may proceed (and now counts toward the hour), {@code false}
     * when the hourly budget is already spent.
     */
    public static synchronized boolean tryAcquire(int perHour) {
        // Nothing is recorded while the cap is disabled.
        if (perHour <= 0) return true;
        long now = System.currentTimeMillis();
        while (!calls.isEmpty() && now - calls.peekFirst() > HOUR_MS) calls.pollFirst();
        // The window slides: with perHour 30 and 30 stamps under an hour old, calls are refused
        // until the oldest ages out.
        if (calls.size() >= perHour) return false;
        // The slot counts from the moment it is reserved, whether or not the call later succeeds.
        calls.addLast(now);
        return true;
    }

    /** AI calls used in the last hour. */
    public static synchronized int usedLastHour() {
        long now = System.currentTimeMillis();
        while (!calls.isEmpty() && now - calls.peekFirst() > HOUR_MS) calls.pollFirst();
        return calls.size();
    }
}
