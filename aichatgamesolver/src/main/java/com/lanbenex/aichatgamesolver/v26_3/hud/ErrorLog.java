/*
 * Keeps an in-memory activity log of the newest 200 INFO and ERROR messages, guarded by the class
 * lock. info and error append through add, which drops entries from the front once the cap is
 * passed. The readers return a reversed snapshot or a count of the entries that remain.
 */
package com.lanbenex.aichatgamesolver.v26_3.hud;

import com.lanbenex.aichatgamesolver.v26_3.AiChatGameSolverClient;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ErrorLog {
    private static final int MAX_ENTRIES = 200;
    private static final ArrayDeque<Entry> ENTRIES = new ArrayDeque<>();

    private ErrorLog() {
    }

    public static void info(String message) {
        add("INFO", message);
    }

    public static void error(String message) {
        add("ERROR", message);
        // The logger call sits outside add, so it is written even for a blank message that add
        // discards.
        AiChatGameSolverClient.LOGGER.warn("[ACGS] {}", message);
    }

    private static synchronized void add(String level, String message) {
        if (message == null || message.isBlank()) {
            return;
        }
        ENTRIES.addLast(new Entry(System.currentTimeMillis(), level, message));
        while (ENTRIES.size() > 200) {
            ENTRIES.removeFirst();
        }
    }

    public static synchronized List<Entry> entriesNewestFirst() {
        // The copy lets callers iterate the result after the lock is released while new entries
        // keep arriving.
        List<Entry> out = new ArrayList<>(ENTRIES);
        Collections.reverse(out);
        return out;
    }

    public static synchronized int errorCount() {
        int n = 0;
        // Counts only retained entries, so errors already pushed out by the 200-entry cap are not
        // included.
        for (Entry e : ENTRIES) {
            if ("ERROR".equals(e.level())) {
                n++;
            }
        }
        return n;
    }

    public static synchronized void clear() {
        ENTRIES.clear();
    }

    public record Entry(long atMs, String level, String message) {
    }
}
