/*
 * Lays out a column of sliders and toggles that write into the shared client config as soon as
 * they change, then saves the whole config when the screen closes. Rows start at y = 48 and step
 * 24 down, with a slightly larger gap before the navigation row. The two delay sliders adjust each
 * other so the stored maximum never falls below the minimum.
 */
package com.lanbenex.aichatgamesolver.ui;

import com.lanbenex.aichatgamesolver.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.config.ConfigManager;
import com.lanbenex.aichatgamesolver.config.ModConfig;

import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Category editor for how sure the AI must be and how the answer is timed and typed.
 */
public final class AnswerSettingsScreen extends Screen {

    /**
     * Width of every row; rows are centred by starting at width / 2 - W / 2.
     */
    private static final int W = 300;
    private final Screen parent;

    public AnswerSettingsScreen(Screen parent) {
        super(Component.literal("Answers & Auto-Type"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        addRenderableWidget(new StringWidget(0, 15, width, 20, title, font));
        ModConfig cfg = AiChatGameSolverClient.CONFIG;
        int x = width / 2 - W / 2;
        int y = 48;

	        addRenderableWidget(Ui.hint(34, width,
	                "§7How sure the AI must be before it answers, and how the answer is typed into chat.", font));
	        // Ranges from 0.0 to 1.0, and the label shows two decimals. Locale.ROOT keeps the
	        // decimal point a dot whatever the system locale.
	        addRenderableWidget(Ui.doubleSlider(x, y, W, "Min AI confidence",
	                "The AI reports how confident it is that it found a game question with an answer. "
	                        + "Below this score the answer is dropped.\n\n"
	                        + "§eDefault: 0.80\n§7Lower to ~0.60 if it never answers; raise if it types wrong "
	                        + "answers. §2(important)",
	                cfg.minConfidence, 0.0, 1.0, v -> cfg.minConfidence = v, v -> String.format(java.util.Locale.ROOT, "%.2f", v)));
	        y += 24;
	        addRenderableWidget(Ui.intSlider(x, y, W, "Response delay min (ms)",
	                "Minimum wait before typing starts, measured from when the round was detected.\n\n"
	                        + "§eDefault: 800 ms\n§7Raise to look more human on strict servers. §8(advanced)",
	                cfg.responseDelayMinMs, 0, 5000, v -> { cfg.responseDelayMinMs = v;
	                        // Raising the minimum above the maximum drags the maximum up with it.
	                        // Moving the minimum to 3000 while the maximum is 2500 stores 3000 for
	                        // both.
	                        if (v > cfg.responseDelayMaxMs) cfg.responseDelayMaxMs = v; }));
	        y += 24;
	        addRenderableWidget(Ui.intSlider(x, y, W, "Response delay max (ms)",
	                "Extra random wait added on top of the minimum, so typing times vary instead of "
	                        + "looking robotic.\n\n"
	                        + "§eDefault: 2500 ms\n§7Keep this above the min slider. §8(advanced)",
	                cfg.responseDelayMaxMs, 0, 8000, v -> cfg.responseDelayMaxMs = Math.max(v, cfg.responseDelayMinMs)));
	        y += 24;
	        addRenderableWidget(Ui.intSlider(x, y, W, "Staleness limit (ms)",
	                "Answers older than this are discarded instead of typed, so you never answer a round "
	                        + "that already ended.\n\n"
	                        + "§eDefault: 10000 (10 s)\n§7Lower = never answers stale rounds; raise only on "
	                        + "very slow servers. §8(advanced)",
	                cfg.stalenessLimitMs, 3_000, 60_000, v -> cfg.stalenessLimitMs = v));
	        y += 24;
	        addRenderableWidget(Ui.intSlider(x, y, W, "Max answer length",
	                "Safety net: AI answers longer than this many characters are discarded instead of "
	                        + "typed.\n\n"
	                        + "§eDefault: 48\n§7Only raise if your server's game has long answers. §8(advanced)",
	                cfg.maxAnswerLength, 8, 120, v -> cfg.maxAnswerLength = v));
	        // Bounded to between 8 and 120 characters.
	        y += 24;
	        addRenderableWidget(Ui.intSlider(x, y, W, "Max solve tokens",
	                "Output token budget for the AI call that solves the game. Reasoning models "
	                        + "(GPT-OSS, o-series) spend tokens on hidden thinking BEFORE the answer — if the "
	                        + "budget runs out first the log shows \"truncated by the token cap\" and no "
	                        + "answer is typed.\n\n"
	                        + "§eDefault: 600\n§7Raise to 1500–3000 if you use a reasoning model. §8(advanced)",
	                cfg.solveMaxTokens, 256, 4000, v -> cfg.solveMaxTokens = v));
	        // Bounded to between 256 and 4000 tokens.
	        y += 24;
	        // Each toggle reads its state through a supplier, so it always reflects the current
	        // config value.
	        addRenderableWidget(Ui.toggle(x, y, W, "Auto-send",
	                "§aON§7: the answer is typed and sent automatically.\n"
	                        + "§cOFF§7: chat opens with the answer pre-filled — you press Enter yourself.\n\n"
	                        + "§eDefault: ON §2(important)",
	                () -> cfg.autoSend, v -> cfg.autoSend = v));
	        y += 24;
	        addRenderableWidget(Ui.toggle(x, y, W, "Force lowercase answers",
	                "Most quiz servers ignore capitalisation, so lowercase looks natural. Only turn OFF "
	                        + "if the answer must be typed exactly.\n\n"
	                        + "§eDefault: OFF §8(advanced)",
	                () -> cfg.forceLowercaseAnswers, v -> cfg.forceLowercaseAnswers = v));
	        // A slightly wider gap separates the settings from the navigation row.
	        y += 26;

        addRenderableWidget(Ui.nav(x, y, W, "Done", null, this::onClose));
        addRenderableWidget(new StringWidget(0, height - 24, width, 10,
                Component.literal("§8Hover any setting for what it does and when to change it. "
                        + "Everything saves when you press Done."),
                font));
    }

    @Override
    public void onClose() {
        // Writes every field of the shared config, including changes made on other screens, before
        // returning to the parent.
        ConfigManager.save(AiChatGameSolverClient.CONFIG);
        ScreenCompat.open(minecraft, parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}
