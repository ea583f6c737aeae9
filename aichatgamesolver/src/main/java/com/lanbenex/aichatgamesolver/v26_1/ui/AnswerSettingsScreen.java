/*
 * Builds a two-column form of toggles and sliders grouped under Answering, Timing and Limits
 * headings, each writing its change straight into the shared config. Rows move down by ROW, and
 * each group ends with six extra pixels before the next heading. The hourly usage figure is read
 * once per build, so it only updates when the widgets are rebuilt. Done goes through
 * BaseScreen.onClose, which saves the config.
 */
package com.lanbenex.aichatgamesolver.v26_1.ui;

import com.lanbenex.aichatgamesolver.v26_1.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v26_1.ai.AiCallLimiter;
import com.lanbenex.aichatgamesolver.v26_1.config.ModConfig;

import java.util.Locale;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Answer behaviour: answer mode, sureness threshold, timing and the hourly AI budget. */
public final class AnswerSettingsScreen extends ThemedScreen {

    public AnswerSettingsScreen(Screen parent) {
        super("Answers & typing", parent);
    }

    @Override
    protected String subtitle() {
        return "How sure the AI must be, and how answers are typed into chat.";
    }

    @Override
    protected int preferredHeight() {
        // A fixed height; BaseScreen still caps it at the screen height minus 16.
        return 249;
    }

    @Override
    protected void build() {
        ModConfig cfg = AiChatGameSolverClient.CONFIG;
        int w = half();
        int y = section("Answering", top());
        // Clicks cycle through three states: Show only → Auto-send (showOnly off, autoSend on) →
        // Fill chat (both off) → Show only. Entering Show only leaves autoSend off.
        FlatButton mode = new FlatButton(col(0), y, w, 20, Component.literal("Answer mode"), b -> {
            if (cfg.showOnly) {
                cfg.showOnly = false;
                cfg.autoSend = true;
            } else if (cfg.autoSend) {
                cfg.autoSend = false;
            } else {
                cfg.showOnly = true;
            }
        });
        // The trailing text is recomputed on each render from the flags, so the click handler
        // needs no setMessage; showOnly wins if both flags are set.
        mode.trailing(() -> cfg.showOnly ? "Show only" : (cfg.autoSend ? "Auto-send" : "Fill chat"), () -> 0xFF5B8DEF);
        mode.setTooltip(Ui.tip("Auto-send: the answer is typed and sent for you.\n"
                + "Fill chat: chat opens with the answer filled in, and you press Enter.\n"
                + "Show only: the answer appears in your chat (only you see it) and is copied. Nothing is typed.\n\nDefault: Auto-send"));
        addRenderableWidget(mode);
        addRenderableWidget(Ui.toggle(col(1), y, w, "Lowercase answers", "Most quiz servers ignore capitals, so lowercase looks natural. Turn off if answers must match exactly.\n\nDefault: Off", () -> cfg.forceLowercaseAnswers, v -> cfg.forceLowercaseAnswers = v));
        y += ROW;
        // The value is shown with two decimals, e.g. 0.8 becomes "0.80".
        addRenderableWidget(Ui.doubleSlider(col(0), y, w, "Min confidence", "Answers the AI is less sure about than this are dropped.\n\nDefault: 0.80. Lower to about 0.60 if it never answers; raise it if it types wrong answers.", cfg.minConfidence, 0.0d, 1.0d,
                v -> cfg.minConfidence = v, v -> String.format(Locale.ROOT, "%.2f", v)));
        addRenderableWidget(Ui.intSlider(col(1), y, w, "Max answer length", "Answers longer than this many characters are discarded instead of typed.\n\nDefault: 48",
                cfg.maxAnswerLength, 8, 120, v -> cfg.maxAnswerLength = v));
        y += ROW + 6;
        y = section("Timing", y);
        addRenderableWidget(Ui.intSlider(col(0), y, w, "Delay min", "Minimum wait before typing, measured from when the round was detected.\n\nDefault: 250 ms", cfg.responseDelayMinMs, 0, 5000,
                v -> {
                    // Raising the minimum above the maximum pushes the stored maximum up with it:
                    // min 1200 with max 900 stores max 1200.
                    cfg.responseDelayMinMs = v;
                    if (v > cfg.responseDelayMaxMs) {
                        cfg.responseDelayMaxMs = v;
                    }
                }, Ui::ms));
        // The stored maximum is never below the minimum; moving it to 100 with min 250 stores 250.
        addRenderableWidget(Ui.intSlider(col(1), y, w, "Delay max", "Upper end of the random wait, so typing times vary instead of looking robotic.\n\nDefault: 900 ms", cfg.responseDelayMaxMs, 0, 8000,
                v -> cfg.responseDelayMaxMs = Math.max(v, cfg.responseDelayMinMs), Ui::ms));
        y += ROW;
        addRenderableWidget(Ui.intSlider(col(0), y, w, "Give up after", "Answers older than this are discarded, so you never answer a round that already ended.\n\nDefault: 10 s", cfg.stalenessLimitMs, 3000, 60000,
                v -> cfg.stalenessLimitMs = v, Ui::ms));
        addRenderableWidget(Ui.intSlider(col(1), y, w, "Max solve tokens", "Output budget for the solving AI call. Reasoning models think before answering; if the budget runs out the log says \"truncated by the token cap\".\n\nDefault: 600. Use 1500-3000 for reasoning models.",
                cfg.solveMaxTokens, 256, 4000, v -> cfg.solveMaxTokens = v));
        y += ROW + 6;
        y = section("Limits", y);
        // A stored 0 means no limit and is shown as "No limit".
        addRenderableWidget(Ui.intSlider(col(0), y, w, "AI requests per hour", "The most AI requests the mod may send in one hour. Protects free-tier quotas and API costs. When the limit is hit, rounds are skipped and the Activity log says why.\n\nDefault: No limit",
                cfg.maxAiCallsPerHour, 0, 300, v -> cfg.maxAiCallsPerHour = v, v -> v == 0 ? "No limit" : String.valueOf(v)));
        label("Used in the last hour: " + AiCallLimiter.usedLastHour(), col(1) + 8, y + 6, 0xFF6B7179, half() - 8);

        label("Hover any setting for details.", left(), footerY() + 6, 0xFF6B7179, innerWidth() - 90);
        addDone();
    }
}
