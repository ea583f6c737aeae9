package com.lanbenex.aichatgamesolver.pipeline;

import com.lanbenex.aichatgamesolver.chat.ChatLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Coalesces a burst of flagged lines into one solve request.
 *
 * <p>Free of Minecraft/client types. All time is passed in as {@code nowMs};
 * the caller owns the clock.
 *
 * <p>Timing model: every {@link #onFlagged} pushes the fire deadline out to
 * {@code nowMs + debounceMs}, so a steady stream keeps a burst open and only fires
 * once the chat goes quiet for one full window. Independently, if the burst fills to
 * {@code MAX_PENDING} the deadline collapses to {@code nowMs}, firing immediately
 * rather than waiting out the quiet window.
 */
public final class DebounceGrouper {

	/** Immediate-fire threshold for a single grouped burst. */
	private static final int MAX_PENDING = 12;

	private final List<ChatLine> pending = new ArrayList<>();
	private long deadlineMs = -1;
	private long firstAddedAtMs = -1;

	/** Add a flagged line and re-arm the quiet-window deadline. */
	public void onFlagged(ChatLine line, long nowMs, long debounceMs) {
		boolean wasEmpty = pending.isEmpty();
		pending.add(line);
		// Only the first line of a burst sets the start time; later lines push the deadline but
		// not this, so a caller can cap the total wait.
		if (wasEmpty) firstAddedAtMs = nowMs;
		// With a debounce of 1500, lines at 0 and 1000 give a deadline of 2500; the twelfth line
		// sets it to now, due on the next poll.
		deadlineMs = pending.size() >= MAX_PENDING ? nowMs : nowMs + debounceMs;
	}

	/** When the current burst first started accumulating (-1 when empty). */
	public long firstPendingAtMs() {
		return firstAddedAtMs;
	}

	/** How many pending lines did not come from a player. */
	public int pendingNonPlayerCount() {
		int n = 0;
		for (ChatLine line : pending) if (!line.fromPlayer()) n++;
		return n;
	}

	/**
	 * If the burst is due, return its lines (in arrival order) and clear the
	 * accumulator; otherwise return {@code null}.
	 */
	public List<ChatLine> pollDue(long nowMs) {
		// An empty burst never fires, and the deadline itself counts as due.
		if (!pending.isEmpty() && nowMs >= deadlineMs) {
			// Returns a copy, so clearing the buffer leaves the caller's list intact.
			List<ChatLine> burst = new ArrayList<>(pending);
			pending.clear();
			deadlineMs = -1;
			firstAddedAtMs = -1;
			return burst;
		}
		return null;
	}

	/** Drop any in-flight burst. */
	public void clear() {
		pending.clear();
		deadlineMs = -1;
		firstAddedAtMs = -1;
	}
}
