/*
 * Records the time of each granted call in a shared oldest-first deque and drops entries older
 * than an hour before counting, giving a sliding limit across all callers. Both methods
 * synchronize on the class.
 */
package com.lanbenex.aichatgamesolver.v26_1.ai;

import java.util.ArrayDeque;
import java.util.Deque;

/** Process-wide rolling 1-hour cap on AI calls. */
public final class AiCallLimiter {
    private static final long HOUR_MS = 60L * 60L * 1000L;
    private static final Deque<Long> calls = new ArrayDeque<>();

    private AiCallLimiter() {}

    /** @return true if a call is allowed now (and recorded); false if over {@code perHour}. 0 or less = unlimited. */
    public static synchronized boolean tryAcquire(int perHour) {
        if (perHour <= 0) return true;
        long now = System.currentTimeMillis();
        while (!calls.isEmpty() && now - calls.peekFirst() > HOUR_MS) calls.pollFirst();
        // A refusal records nothing: with perHour 30 and 30 stamps in the last hour, the call is
        // denied and the count stays 30.
        if (calls.size() >= perHour) return false;
        calls.addLast(now);
        return true;
    }

    /** Calls used in the current rolling hour (after pruning). */
    public static synchronized int usedLastHour() {
        long now = System.currentTimeMillis();
        while (!calls.isEmpty() && now - calls.peekFirst() > HOUR_MS) calls.pollFirst();
        return calls.size();
    }
}
