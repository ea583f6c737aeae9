package com.lanbenex.aichatgamesolver.v26_1.solve;

import com.lanbenex.aichatgamesolver.v26_1.chat.SafeText;
import com.lanbenex.aichatgamesolver.v26_1.compat.Platform;
import com.lanbenex.aichatgamesolver.v26_1.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.v26_1.config.ModConfig;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

public final class AnswerTyper {

    public interface SendListener {
        void onTerminal(String outcome, long elapsedMs);
    }

    private static final long MIN_DELAY_FLOOR = 0L;

    private final Consumer<String> debug;

    private record QueuedAnswer(String answer, long capturedAtMs, String serverTag,
                                long dueAtMs, SendListener listener) {}

    private QueuedAnswer queued;

    public AnswerTyper(Consumer<String> debug) {
        this.debug = debug;
    }

    public void queue(String answer, String serverTag, ModConfig config, long nowMs,
                      boolean instant, SendListener listener) {
        long minDelay = Math.max(MIN_DELAY_FLOOR, config.responseDelayMinMs);
        long maxDelay = Math.max(minDelay, config.responseDelayMaxMs);
        long delay = instant ? 0L : ThreadLocalRandom.current().nextLong(minDelay, maxDelay + 1);

        this.queued = new QueuedAnswer(answer, nowMs, serverTag, nowMs + delay, listener);
        this.debug.accept("Queued answer \"" + answer + "\" for typing in " + delay + " ms");
    }

    public boolean hasQueuedAnswer() {
        return this.queued != null;
    }

    public void cancelQueued(String reason) {
        if (this.queued == null) {
            return;
        }
        QueuedAnswer q = this.queued;
        this.queued = null;
        this.debug.accept("Cancelled queued answer: " + reason);
        fire(q, "STALE", System.currentTimeMillis());
    }

    public void tick(Minecraft client, ModConfig config, long nowMs) {
        if (this.queued == null || nowMs < this.queued.dueAtMs()) {
            return;
        }

        QueuedAnswer q = this.queued;
        this.queued = null;

        if (nowMs - q.capturedAtMs() > config.stalenessLimitMs) {
            this.debug.accept("Discarded stale answer (older than " + config.stalenessLimitMs + " ms)");
            fire(q, "STALE", nowMs);
            return;
        }

        if (client.player == null || client.player.connection == null) {
            this.debug.accept("Discarded answer: player not in world");
            fire(q, "STALE", nowMs);
            return;
        }

        if (!serverTag(client).equals(q.serverTag())) {
            this.debug.accept("Discarded answer: server/world changed since capture");
            fire(q, "STALE", nowMs);
            return;
        }

        if (SafeText.unsafeAnswer(q.answer())) {
            this.debug.accept("Blocked unsafe answer (command or bad text): \"" + q.answer() + "\"");
            fire(q, "STALE", nowMs);
            return;
        }

        if (config.showOnly) {
            client.keyboardHandler.setClipboard(q.answer());
            Platform.showClientMessage(client,
                    Component.literal("[ACGS] Answer: ").withStyle(ChatFormatting.GRAY)
                            .append(Component.literal(q.answer()).withStyle(ChatFormatting.WHITE))
                            .append(Component.literal("  (copied)").withStyle(ChatFormatting.DARK_GRAY)));
            this.debug.accept("Showed answer only: \"" + q.answer() + "\"");
        } else if (config.autoSend) {
            client.player.connection.sendChat(q.answer());
            Platform.addRecentChat(client, q.answer());
            this.debug.accept("Auto-sent answer: \"" + q.answer() + "\"");
        } else {
            ScreenCompat.open(client, new ChatScreen(q.answer(), false));
            this.debug.accept("Auto-filled chat with answer: \"" + q.answer() + "\"");
        }
        fire(q, "ANSWERED", nowMs);
    }

    private static void fire(QueuedAnswer q, String outcome, long nowMs) {
        if (q.listener() != null) {
            q.listener().onTerminal(outcome, nowMs - q.capturedAtMs());
        }
    }

    public static String serverTag(Minecraft client) {
        ServerData info = client.getCurrentServer();
        return info != null && info.ip != null && !info.ip.isBlank()
                ? info.ip.toLowerCase(Locale.ROOT)
                : "singleplayer";
    }
}
