/*
 * Presents the retry and speed settings as a two-column grid of sliders and toggles, each starting
 * from the shared config and writing changes straight back through its callback. Rows advance 22
 * pixels, with a larger step before the next section heading.
 */
package com.lanbenex.aichatgamesolver.v26_3.ui;

import com.lanbenex.aichatgamesolver.v26_3.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v26_3.config.ModConfig;

import net.minecraft.client.gui.screens.Screen;

public final class SpeedScreen extends ThemedScreen {
	public SpeedScreen(Screen parent) {
		super("Speed & retries", parent);
	}

	@Override
	protected String subtitle() {
		return "How hard it tries when a solve fails, and how fast it answers.";
	}

	@Override
	protected int preferredHeight() {
		return 236;
	}

	@Override
	protected void build() {
		ModConfig cfg = AiChatGameSolverClient.CONFIG;
		int w = half();
		int y = section("Retries", top());
		// Both retry counts range from 0 to 10 extra attempts.
		addRenderableWidget(Ui.intSlider(col(0), y, w, "Answer retries",
				"How many more times the AI is asked, with stricter rules, when its answer is rejected (wrong letters, placeholder, too long).\n\nDefault: 1",
				cfg.answerRetries, 0, 10, v -> cfg.answerRetries = v));
		addRenderableWidget(Ui.intSlider(col(1), y, w, "Network retries",
				"How many more times a request is sent after a network or server error.\n\nDefault: 1",
				cfg.networkRetries, 0, 10, v -> cfg.networkRetries = v));
		y += 22;
		// Times are in milliseconds and formatted by Ui::ms; the wait ranges from 0 to 3000 and
		// the timeout from 3000 to 30000, and the tooltip defaults of 1.0 s and 10 s lie inside
		// these ranges.
		addRenderableWidget(Ui.intSlider(col(0), y, w, "Retry wait",
				"Wait before a network retry. Shorter is faster; longer helps with rate limits.\n\nDefault: 1.0 s",
				cfg.retryBackoffMs, 0, 3000, v -> cfg.retryBackoffMs = v, Ui::ms));
		addRenderableWidget(Ui.intSlider(col(1), y, w, "AI timeout",
				"How long to wait for the AI before giving up on a request.\n\nDefault: 10 s",
				cfg.requestTimeoutMs, 3000, 30000, v -> cfg.requestTimeoutMs = v, Ui::ms));
		// Six pixels more than the usual row step separate the retry rows from the Speed heading.
		y += 28;

		y = section("Speed", y);
		addRenderableWidget(Ui.toggle(col(0), y, w, "Fast mode",
				"Classifies and solves in one AI call and opens the connection early.\n\nDefault: On",
				() -> cfg.fastMode, v -> cfg.fastMode = v));
		addRenderableWidget(Ui.toggle(col(1), y, w, "Quick detect",
				"Clear game formats (\"Unscramble the word\", \"Solve the equation\") skip the AI check and go straight to solving.\n\nDefault: On",
				() -> cfg.quickDetect, v -> cfg.quickDetect = v));
		y += 22;
		addRenderableWidget(Ui.toggle(col(0), y, w, "Instant built-in",
				"Answers found without AI (math, word list, learned and custom answers) are sent right away, without the random delay.\n\nDefault: Off",
				() -> cfg.instantLocalAnswers, v -> cfg.instantLocalAnswers = v));
		// Debounce ranges from 100 to 2000 milliseconds.
		addRenderableWidget(Ui.intSlider(col(1), y, w, "Debounce",
				"How long to wait after chat goes quiet before checking the grouped lines. Lower starts sooner.\n\nDefault: 350 ms",
				cfg.debounceMs, 100, 2000, v -> cfg.debounceMs = v, Ui::ms));
		label("Hover any setting for details.", left(), footerY() + 6, 0xFF6B7179, innerWidth() - 90);
		addDone();
	}
}
