package com.lanbenex.aichatgamesolver.v26_2.solve;

import com.lanbenex.aichatgamesolver.v26_2.chat.SafeText;
import com.lanbenex.aichatgamesolver.v26_2.compat.Platform;
import com.lanbenex.aichatgamesolver.v26_2.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.v26_2.config.ModConfig;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

/**
 * Holds at most one answer at a time. A newly queued answer overwrites any
 * pending answer whose delay has not elapsed yet — only the latest question matters.
 *
 * Before an answer is typed or sent, it is re-checked with {@link SafeText#unsafeAnswer};
 * if it looks like a command instead of a reply, it is dropped. Answers are delayed by a
 * random time between the configured minimum and maximum; "instant" skips that wait.
 */
public final class AnswerTyper {

    /** Lower bound for the configured response delay. */
    private static final long MIN_DELAY_FLOOR = 0L;

    /**
     * Reported when a queued answer reaches a terminal state: stage {@code "ANSWERED"}
     * (shown / copied / sent) or {@code "STALE"} (expired, cancelled, server changed,
     * player not in world, or unsafe).
     */
    public interface SendListener {
        /**
         * outcome is "ANSWERED" or "STALE". totalMs is measured from capture, so it includes
         * solving time and the typing delay.
         */
        void onTerminal(String outcome, long totalMs);
    }

    /**
     * A pending answer. {@code capturedAtMs} anchors the staleness check.
     * {@code serverTag} is the server/world it was captured in, so an answer
     * can't leak into another world.
     */
    private record QueuedAnswer(String answer, long capturedAtMs, String serverTag,
                                long dueAtMs, SendListener listener) {
    }

    /**
     * Not guarded by a lock. queue, cancelQueued and tick all read and replace queued directly.
     */
    private final Consumer<String> debug;
    private QueuedAnswer queued;

    public AnswerTyper(Consumer<String> debug) {
        this.debug = debug;
    }

    /**
     * Queue an answer for the current puzzle, overwriting any previously pending
     * (not yet typed) answer. If {@code instant}, the delay is skipped entirely.
     * {@code capturedAtMs}/{@code serverTag} snapshot the moment + world the answer
     * was captured in, so expiry and cross-world safety are anchored there.
     *
     * @param listener optional; fires exactly once when the answer is finally
     *                 shown or dropped, carrying the capture→sent total time
     */
    public void queue(String answer, String serverTag, ModConfig config,
                      long capturedAtMs, boolean instant, SendListener listener) {
        // Negative configured minimums are raised to zero.
        long min = Math.max(MIN_DELAY_FLOOR, config.responseDelayMinMs);
        // If max is below min it is raised to min, giving a fixed delay. For example, min 800 and
        // max 500 always yields 800 ms.
        long max = Math.max(min, config.responseDelayMaxMs);
        // The bound of nextLong is exclusive, so the +1 makes max reachable. The due time counts
        // from capture, not from this call. For example, capture at 1000 with a 1500 ms delay is
        // due at 2500, even if queue runs at 2200.
        long delay = instant ? 0L : ThreadLocalRandom.current().nextLong(min, max + 1L);
        // if there was a pending answer it is overwritten here; its listener is dropped too
        queued = new QueuedAnswer(answer, capturedAtMs, serverTag, capturedAtMs + delay, listener);

        debug.accept("Queued answer \"" + answer + "\" for typing in " + delay + " ms");
    }

    public boolean hasQueuedAnswer() {
        return queued != null;
    }

    /** Drop the currently pending answer, if any (e.g. the game moved on). */
    public void cancelQueued(String reason) {
        if (queued != null) {
            QueuedAnswer q = queued;
            // Cleared before firing, so a listener that queues a new answer keeps it.
            queued = null;
            debug.accept("Cancelled queued answer: " + reason);
            fire(q, "STALE", System.currentTimeMillis());
        }
    }

    /** Sends the queued answer once its delay has elapsed. */
    public void tick(Minecraft client, ModConfig config, long nowMs) {
        // nowMs must be on the same wall clock as capturedAtMs, since dueAtMs is derived from it.
        if (queued == null || nowMs < queued.dueAtMs()) {
            return;
        }
        QueuedAnswer q = queued;
        // Taken out before any check. Each answer is therefore handled once, and every path below
        // fires the listener exactly once.
        queued = null;

        // Bounded staleness by capture age: anything older than the limit is dropped.
        if (nowMs - q.capturedAtMs() > config.stalenessLimitMs) {
            // The age counts from capture. A delay longer than the limit always ends here: a 5000
            // ms limit with a 6000 ms delay is dropped.
            debug.accept("Discarded stale answer (older than " + config.stalenessLimitMs + " ms)");
            fire(q, "STALE", nowMs);
            return;
        }

        // Checked before the server tag and before sendChat, which needs the connection.
        if (client.player == null || client.player.connection == null) {
            debug.accept("Discarded answer: player not in world");
            fire(q, "STALE", nowMs);
            return;
        }
        // Never deliver an answer into a different server/world than it was captured in.
        if (!serverTag(client).equals(q.serverTag())) {
            debug.accept("Discarded answer: server/world changed since capture");
            fire(q, "STALE", nowMs);
            return;
        }
        // Never send a command-shaped answer.
        if (SafeText.unsafeAnswer(q.answer())) {
            // This check runs last, right before delivery, so nothing reaches chat without it.
            debug.accept("Blocked unsafe answer (command or bad text): \"" + q.answer() + "\"");
            fire(q, "STALE", nowMs);
            return;
        }

        // showOnly takes precedence when autoSend is also enabled.
        if (config.showOnly) {
            // Copy the answer to the clipboard and show it as a client-side message
            // instead of touching chat.
            client.keyboardHandler.setClipboard(q.answer());
            Platform.showClientMessage(client, Component.literal("[ACGS] Answer: ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(q.answer()).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal("  (copied)").withStyle(ChatFormatting.DARK_GRAY)));
            debug.accept("Showed answer only: \"" + q.answer() + "\"");
        } else if (config.autoSend) {
            client.player.connection.sendChat(q.answer());
            Platform.addRecentChat(client, q.answer());
            debug.accept("Auto-sent answer: \"" + q.answer() + "\"");
        } else {
            // This only pre-fills the chat screen. The player still has to send it.
            ScreenCompat.open(client, new ChatScreen(q.answer(), false));
            debug.accept("Auto-filled chat with answer: \"" + q.answer() + "\"");
        }
        // Reported as answered for all three delivery modes.
        fire(q, "ANSWERED", nowMs);
    }

    /** Notify the queued answer's listener of its terminal outcome, with the capture→sent total time. */
    private static void fire(QueuedAnswer q, String outcome, long nowMs) {
        if (q.listener() != null) {
            q.listener().onTerminal(outcome, nowMs - q.capturedAtMs());
        }
    }

    /** Stable tag for the server/world a player is currently in. */
    public static String serverTag(Minecraft client) {
        // No server data, or a blank address, maps to "singleplayer". Lowercasing with Locale.ROOT
        // makes address case irrelevant on any system locale.
        ServerData info = client.getCurrentServer();
        return (info == null || info.ip == null || info.ip.isBlank())
                ? "singleplayer"
                : info.ip.toLowerCase(Locale.ROOT);
    }
}
