package com.lanbenex.aichatgamesolver.hud;

import com.lanbenex.aichatgamesolver.AiChatGameSolverClient;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Small in-memory ring buffer of log entries shown in the menu's error log.
 * Thread-safe; newest entries last. Kept apart from the on-screen
 * {@link StatusHud}, which hides itself after a while.
 */
public final class ErrorLog {

	private static final int MAX_ENTRIES = 200;

	private ErrorLog() {}

	/** One log line with its level. */
	public record Entry(long atMs, String level, String message) {}

	private static final ArrayDeque<Entry> ENTRIES = new ArrayDeque<>();

	public static void info(String message) {
		add("INFO", message);
	}

	public static void error(String message) {
		add("ERROR", message);
		// Only errors also reach the client logger; info entries live in this buffer alone.
		AiChatGameSolverClient.LOGGER.warn("[ACGS] {}", message);
	}

	private static synchronized void add(String level, String message) {
		// Null or blank messages are dropped, so they never show up in the list or in errorCount.
		if (message == null || message.isBlank()) return;
		// Past 200 entries the oldest are evicted, so errorCount covers only what is still
		// retained.
		ENTRIES.addLast(new Entry(System.currentTimeMillis(), level, message));
		while (ENTRIES.size() > MAX_ENTRIES) ENTRIES.removeFirst();
	}

	/** Snapshot of entries, newest first. */
	public static synchronized List<Entry> entriesNewestFirst() {
		// Copied under the lock so callers can iterate without holding it.
		List<Entry> out = new ArrayList<>(ENTRIES);
		Collections.reverse(out);
		return out;
	}

	public static synchronized int errorCount() {
		int n = 0;
		for (Entry e : ENTRIES) if ("ERROR".equals(e.level())) n++;
		return n;
	}

	public static synchronized void clear() {
		ENTRIES.clear();
	}
}
