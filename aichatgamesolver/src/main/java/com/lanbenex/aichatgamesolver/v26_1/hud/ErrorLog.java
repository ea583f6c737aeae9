package com.lanbenex.aichatgamesolver.v26_1.hud;

import com.lanbenex.aichatgamesolver.v26_1.AiChatGameSolverClient;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A small in-memory log of pipeline activity: AI failures AND ordinary events, all timestamped.
 * Read newest-first for the Activity log so you can see everything that happened - and why things
 * failed - without reading the game log.
 * Newest entries are kept up to {@link #MAX_ENTRIES}; the oldest drop off.
 */
public final class ErrorLog {

    private ErrorLog() {}

    private static final int MAX_ENTRIES = 200;

    /** @param atMs  epoch millis the event occurred. @param level "INFO" or "ERROR". */
    public record Entry(long atMs, String level, String message) {}

    /**
     * The deque itself has no locking; every access goes through the synchronized methods of this
     * class.
     */
    private static final ArrayDeque<Entry> ENTRIES = new ArrayDeque<>();

    /** Log a normal event (not to the game log - just this log). */
    public static void info(String message) {
        add("INFO", message);
    }

    /** Log an error (here AND in the game log). */
    public static void error(String message) {
        add("ERROR", message);
        // This runs even when add() drops a blank message, so the game log still receives it.
        AiChatGameSolverClient.LOGGER.warn(
                "[ACGS] {}", message);
    }

    private static synchronized void add(String level, String message) {
        // Null or blank messages are not stored, and they don't push older entries out.
        if (message == null || message.isBlank()) return;
        // New entries are appended at the tail and trimmed from the head, so the deque stays
        // oldest-first with at most 200 entries.
        ENTRIES.addLast(new Entry(System.currentTimeMillis(), level, message));
        while (ENTRIES.size() > MAX_ENTRIES) ENTRIES.removeFirst();
    }

    /** Snapshot of the log, newest first. */
    public static synchronized List<Entry> entriesNewestFirst() {
        // The copy is taken under the lock, so callers can iterate it while other threads keep
        // logging.
        List<Entry> out = new ArrayList<>(ENTRIES);
        Collections.reverse(out);
        return out;
    }

    /** Number of error entries. */
    public static synchronized int errorCount() {
        int n = 0;
        // Only entries still inside the 200-entry window are counted.
        for (Entry e : ENTRIES) if ("ERROR".equals(e.level())) n++;
        return n;
    }

    public static synchronized void clear() {
        ENTRIES.clear();
    }
}
