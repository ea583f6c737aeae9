package com.lanbenex.aichatgamesolver.solve;

import com.lanbenex.aichatgamesolver.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.config.ModConfig;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.ServerData;

/**
 * Types an answer into chat after a randomized pause.
 *
 * <p>The finished answer is handed over via {@link #queue}; once the delay has elapsed,
 * {@link #tick} either sends it or opens the vanilla {@link ChatScreen} pre-filled with it.
 * Only one answer is pending at a time (the newest queued answer wins).
 */
public final class AnswerTyper {

	/** Lowest delay we'll ever honor. */
	private static final long MIN_DELAY_FLOOR = 0L;

	/**
	 * Fired when a queued answer's outcome is known: {@code "ANSWERED"} (filled/sent) or
	 * {@code "STALE"} (invalid or cancelled). {@code elapsedMs} is the time since the answer
	 * was queued.
	 */
	public interface SendListener {
		void onTerminal(String outcome, long elapsedMs);
	}

	private record QueuedAnswer(String answer, long capturedAtMs, String serverTag, long dueAtMs, SendListener listener) {
	}

	private final Consumer<String> debug;
	private QueuedAnswer queued;

	public AnswerTyper(Consumer<String> debug) {
		this.debug = debug;
	}

	/**
	 * Schedules {@code answer} to be typed after a random delay in
	 * [{@code responseDelayMinMs}, {@code responseDelayMaxMs}]. Replaces any prior pending
	 * answer.
	 */
	public void queue(String answer, String serverTag, ModConfig config, long nowMs, SendListener listener) {
		long min = Math.max(MIN_DELAY_FLOOR, config.responseDelayMinMs);
		// Guard against a misconfigured min>max file by stretching max instead of throwing.
		long max = Math.max(min, config.responseDelayMaxMs);
		long delay = ThreadLocalRandom.current().nextLong(min, max + 1);
		queued = new QueuedAnswer(answer, nowMs, serverTag, nowMs + delay, listener);
		debug.accept("Queued answer \"" + answer + "\" for typing in " + delay + " ms");
	}

	/** True while an answer is waiting out its delay. */
	public boolean hasQueuedAnswer() {
		return queued != null;
	}

	/** Drops a pending answer and reports it as stale. */
	public void cancelQueued(String reason) {
		if (queued == null) {
			return;
		}
		QueuedAnswer q = queued;
		queued = null;
		debug.accept("Cancelled queued answer: " + reason);
		fire(q, "STALE", System.currentTimeMillis());
	}

	/**
	 * When the queued answer's delay has elapsed, validates staleness and server identity,
	 * then sends the answer or opens the chat screen pre-filled. Touches the client, so it
	 * belongs on the client thread.
	 */
	public void tick(Minecraft client, ModConfig config, long nowMs) {
		if (queued == null || nowMs < queued.dueAtMs()) {
			return;
		}
		QueuedAnswer q = queued;
		queued = null;

		if (nowMs - q.capturedAtMs() > config.stalenessLimitMs) {
			debug.accept("Discarded stale answer (older than " + config.stalenessLimitMs + " ms)");
			fire(q, "STALE", nowMs);
			return;
		}
		if (client.player == null || client.player.connection == null) {
			debug.accept("Discarded answer: player not in world");
			fire(q, "STALE", nowMs);
			return;
		}
		// Never type into a different server than the one that generated the answer.
		if (!serverTag(client).equals(q.serverTag())) {
			debug.accept("Discarded answer: server/world changed since capture");
			fire(q, "STALE", nowMs);
			return;
		}

		if (config.autoSend) {
			// Skip the user's review step entirely.
			client.player.connection.sendChat(q.answer());
			client.gui.getChat().addRecentChat(q.answer());
			debug.accept("Auto-sent answer: \"" + q.answer() + "\"");
		} else {
			// The vanilla chat screen handles the pre-filled draft just like a regular press
			// of "T".
			ScreenCompat.open(client, new ChatScreen(q.answer(), false));
			debug.accept("Auto-filled chat with answer: \"" + q.answer() + "\"");
		}
		fire(q, "ANSWERED", nowMs);
	}

	private static void fire(QueuedAnswer q, String outcome, long nowMs) {
		if (q.listener() != null) {
			q.listener().onTerminal(outcome, nowMs - q.capturedAtMs());
		}
	}

	/** Identifier for the server we're connected to (lower-cased address, or "singleplayer"). */
	public static String serverTag(Minecraft client) {
		ServerData info = client.getCurrentServer();
		return info != null && info.ip != null && !info.ip.isBlank()
			? info.ip.toLowerCase(Locale.ROOT)
			: "singleplayer";
	}
}
