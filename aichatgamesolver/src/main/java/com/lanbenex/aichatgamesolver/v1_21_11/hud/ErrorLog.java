/*
 * Keeps the newest 200 info and error entries in one shared deque, guarded by the class lock.
 * Writers append and drop the oldest entries, while readers take snapshots or counts under the
 * same lock. Null or blank messages are never stored.
 */
package com.lanbenex.aichatgamesolver.v1_21_11.hud;

import com.lanbenex.aichatgamesolver.v1_21_11.AiChatGameSolverClient;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bounded in-memory log of recent info and error entries. Error entries are
 * also sent to the shared mod LOGGER.
 */
public final class ErrorLog {
    private ErrorLog() {}

    private static final int MAX_ENTRIES = 200;

    public record Entry(long atMs, String level, String message) {}

    private static final ArrayDeque<Entry> ENTRIES = new ArrayDeque<>();

    public static void info(String message) { add("INFO", message); }

    public static void error(String message) {
        add("ERROR", message);
        // This warning is written outside the lock and still fires when add has dropped a blank
        // message.
        AiChatGameSolverClient.LOGGER.warn("[ACGS] {}", message);
    }

    private static synchronized void add(String level, String message) {
        if (message == null || message.isBlank()) return;
        ENTRIES.addLast(new Entry(System.currentTimeMillis(), level, message));
        while (ENTRIES.size() > MAX_ENTRIES) ENTRIES.removeFirst();
    }

    /** Newest first. */
    public static synchronized List<Entry> entriesNewestFirst() {
        // Copying under the lock lets callers iterate the result while logging goes on, and the
        // deque itself stays in oldest-first order.
        List<Entry> out = new ArrayList<>(ENTRIES);
        Collections.reverse(out);
        return out;
    }

    public static synchronized int errorCount() {
        int n = 0;
        for (Entry e : ENTRIES) if ("ERROR".equals(e.level())) n++;
        return n;
    }

    public static synchronized void clear() { ENTRIES.clear(); }
}
