/*
 * Keeps a bounded queue of timestamped INFO and ERROR entries, shared through synchronized static
 * methods; error additionally forwards each message to the client logger, and readers receive
 * reversed copies.
 */
package com.lanbenex.aichatgamesolver.v26_2.hud;

import com.lanbenex.aichatgamesolver.v26_2.AiChatGameSolverClient;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-memory, session-scoped log of every status update and error the mod has
 * surfaced, bounded to the most recent entries. Entries are newest-first when read.
 */
public final class ErrorLog {
    private ErrorLog() {
    }

    public record Entry(long atMs, String level, String message) {
    }

    private static final int MAX_ENTRIES = 200;
    /**
     * Appended at the tail, so the head always holds the oldest entry and is evicted first.
     */
    private static final ArrayDeque<Entry> ENTRIES = new ArrayDeque<>();

    public static void info(String message) {
        add("INFO", message);
    }

    public static void error(String message) {
        add("ERROR", message);
        // Runs even when add dropped a blank message.
        AiChatGameSolverClient.LOGGER.warn("[ACGS] {}", message);
    }

    private static synchronized void add(String level, String message) {
        if (message == null || message.isBlank()) return;
        ENTRIES.addLast(new Entry(System.currentTimeMillis(), level, message));
        while (ENTRIES.size() > MAX_ENTRIES) ENTRIES.removeFirst();
    }

    /** Snapshot, newest first. */
    public static synchronized List<Entry> entriesNewestFirst() {
        // Copying before reversing leaves the deque in insertion order.
        List<Entry> out = new ArrayList<>(ENTRIES);
        Collections.reverse(out);
        return out;
    }

    public static synchronized int errorCount() {
        int n = 0;
        // Counts only retained entries, so errors evicted past MAX_ENTRIES no longer count.
        for (Entry e : ENTRIES) if ("ERROR".equals(e.level())) n++;
        return n;
    }

    public static synchronized void clear() {
        ENTRIES.clear();
    }
}
