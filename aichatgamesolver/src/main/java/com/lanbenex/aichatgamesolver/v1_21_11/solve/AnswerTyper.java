package com.lanbenex.aichatgamesolver.v1_21_11.solve;

import com.lanbenex.aichatgamesolver.v1_21_11.chat.SafeText;
import com.lanbenex.aichatgamesolver.v1_21_11.compat.Platform;
import com.lanbenex.aichatgamesolver.v1_21_11.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.v1_21_11.config.ModConfig;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_642;

/**
 * Owns the "react like a human" timing for answers.
 *
 * When the pipeline decides on an answer it calls {@link #queue}, which
 * schedules the chat send at a random point inside the configured min/max
 * window. Tick work is guarded: a queued answer is dropped if its source
 * question is too old or the player/server has changed by the time it fires.
 *
 * Safety: queued text is run through {@link SafeText#unsafeAnswer} at fire
 * time, so an unsafe reply is blocked instead of being sent.
 */
public final class AnswerTyper {

    /** Lower bound applied to the configured minimum delay. */
    private static final long MIN_DELAY_FLOOR = 0L;

    /** Reports the terminal outcome for a queued answer. */
    public interface SendListener {
        /** outcome is ANSWERED or STALE; dwellMs is the time since capture. */
        void onTerminal(String outcome, long dwellMs);
    }

    private record QueuedAnswer(String answer, long capturedAtMs, String serverTag, long dueAtMs,
                                SendListener listener) {}

    private final Consumer<String> debug;
    private QueuedAnswer queued;

    public AnswerTyper(Consumer<String> debug) {
        this.debug = debug;
    }

    /**
     * Schedule {@code answer} to be typed/sent after a randomized human delay.
     * {@code capturedAtMs} is the current time; it is the base for the delay
     * and for the staleness check when the answer fires.
     */
    public void queue(String answer, String serverTag, ModConfig config,
                      long capturedAtMs, boolean instant, SendListener listener) {
        long min = Math.max(MIN_DELAY_FLOOR, config.responseDelayMinMs);
        long max = Math.max(min, config.responseDelayMaxMs);
        // ThreadLocalRandom is fine here: the delay is deliberately unpredictable
        // and not security-sensitive.
        long delayMs = instant ? 0 : ThreadLocalRandom.current().nextLong(min, max + 1);
        queued = new QueuedAnswer(answer, capturedAtMs, serverTag, capturedAtMs + delayMs, listener);
        debug.accept("Queued answer \"" + answer + "\" for typing in " + delayMs + " ms");
    }

    public boolean hasQueuedAnswer() {
        return queued != null;
    }

    /** Drops any pending answer before it fires. */
    public void cancelQueued(String reason) {
        if (queued == null) {
            return;
        }
        QueuedAnswer q = queued;
        queued = null;
        debug.accept("Cancelled queued answer: " + reason);
        fire(q, "STALE", System.currentTimeMillis());
    }

    private static void fire(QueuedAnswer q, String outcome, long nowMs) {
        if (q.listener() != null) {
            q.listener().onTerminal(outcome, nowMs - q.capturedAtMs());
        }
    }

    /** Fires the queued answer when {@code nowMs} reaches its due time. */
    public void tick(class_310 client, ModConfig config, long nowMs) {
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
        if (client.field_1724 == null || client.field_1724.field_3944 == null) {
            debug.accept("Discarded answer: player not in world");
            fire(q, "STALE", nowMs);
            return;
        }
        if (!serverTag(client).equals(q.serverTag())) {
            debug.accept("Discarded answer: server/world changed since capture");
            fire(q, "STALE", nowMs);
            return;
        }

        // Belt-and-suspenders: never send something that looks like a command
        // or garbage, regardless of what the model returned.
        if (SafeText.unsafeAnswer(q.answer())) {
            debug.accept("Blocked unsafe answer (command or bad text): \"" + q.answer() + "\"");
            fire(q, "STALE", nowMs);
            return;
        }

        if (config.showOnly) {
            // Show the answer to the local player and copy it to the clipboard,
            // but never type or send anything into chat.
            client.field_1774.method_1455(q.answer());
            Platform.showClientMessage(client,
                    class_2561.method_43470("[ACGS] Answer: ").method_27692(class_124.field_1080)
                            .method_10852(class_2561.method_43470(q.answer()).method_27692(class_124.field_1068))
                            .method_10852(class_2561.method_43470("  (copied)").method_27692(class_124.field_1063)));
            debug.accept("Showed answer only: \"" + q.answer() + "\"");
        } else if (config.autoSend) {
            client.field_1724.field_3944.method_45729(q.answer());
            Platform.addRecentChat(client, q.answer());
            debug.accept("Auto-sent answer: \"" + q.answer() + "\"");
        } else {
            ScreenCompat.open(client, new class_408(q.answer(), false));
            debug.accept("Auto-filled chat with answer: \"" + q.answer() + "\"");
        }
        fire(q, "ANSWERED", nowMs);
    }

    /** Best-effort identifier for the current server/world so server hops invalidate queued answers. */
    public static String serverTag(class_310 client) {
        class_642 info = client.method_1558();
        return info != null && info.field_3761 != null && !info.field_3761.isBlank()
                ? info.field_3761.toLowerCase(Locale.ROOT) : "singleplayer";
    }
}
