/*
 * Shows the retry and speed fields of the shared ModConfig as two columns of sliders and toggles,
 * with section headings. Each control starts from the config value when build runs, and its
 * callback writes straight back into AiChatGameSolverClient.CONFIG, so the changes go to the
 * object other code reads.
 */
package com.lanbenex.aichatgamesolver.v1_21_11.ui;

import com.lanbenex.aichatgamesolver.v1_21_11.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v1_21_11.config.ModConfig;

import net.minecraft.class_437;

/** Retry behaviour and pipeline speed settings. */
public final class SpeedScreen extends ThemedScreen {
    public SpeedScreen(class_437 parent) {
        super("Speed & retries", parent);
    }

    @Override
    protected String subtitle() {
        return "How hard it tries when a solve fails, and how fast it answers.";
    }

    @Override
    protected int preferredHeight() {
        // Fixed height for the two sections, which take four control rows.
        return 236;
    }

    @Override
    protected void build() {
        ModConfig cfg = AiChatGameSolverClient.CONFIG;
        int w = half();

        // section returns the y just below its heading; each row after it steps down 22px.
        int y = section("Retries", top());
        // Both retry counts are limited to 0–10 extra attempts.
        this.method_37063(Ui.intSlider(col(0), y, w, "Answer retries",
                "How many more times the AI is asked, with stricter rules, when its answer is rejected "
                        + "(wrong letters, placeholder, too long).\n\nDefault: 1", cfg.answerRetries, 0, 10,
                v -> cfg.answerRetries = v));
        this.method_37063(Ui.intSlider(col(1), y, w, "Network retries",
                "How many more times a request is sent after a network or server error.\n\nDefault: 1",
                cfg.networkRetries, 0, 10, v -> cfg.networkRetries = v));
        y += 22;
        // The wait between network retries is limited to 0–3000 ms, and Ui::ms formats the value
        // shown on the slider.
        this.method_37063(Ui.intSlider(col(0), y, w, "Retry wait",
                "Wait before a network retry. Shorter is faster; longer helps with rate limits.\n\nDefault: 1.0 s",
                cfg.retryBackoffMs, 0, 3000, v -> cfg.retryBackoffMs = v, Ui::ms));
        // The request timeout is limited to 3000–30000 ms.
        this.method_37063(Ui.intSlider(col(1), y, w, "AI timeout",
                "How long to wait for the AI before giving up on a request.\n\nDefault: 10 s",
                cfg.requestTimeoutMs, 3000, 30000, v -> cfg.requestTimeoutMs = v, Ui::ms));

        // The larger step leaves extra space before the Speed heading.
        y += 28;
        y = section("Speed", y);
        // Toggles read the config through a supplier and write it through a setter, so they show
        // whatever value the config currently holds.
        this.method_37063(Ui.toggle(col(0), y, w, "Fast mode",
                "Classifies and solves in one AI call and opens the connection early.\n\nDefault: On",
                () -> cfg.fastMode, v -> cfg.fastMode = v));
        this.method_37063(Ui.toggle(col(1), y, w, "Quick detect",
                "Clear game formats (\"Unscramble the word\", \"Solve the equation\") skip the AI check and go "
                        + "straight to solving.\n\nDefault: On", () -> cfg.quickDetect, v -> cfg.quickDetect = v));
        y += 22;
        this.method_37063(Ui.toggle(col(0), y, w, "Instant built-in",
                "Answers found without AI (math, word list, learned and custom answers) are sent "
                        + "right away, without the random delay.\n\nDefault: Off",
                () -> cfg.instantLocalAnswers, v -> cfg.instantLocalAnswers = v));
        // The debounce is limited to 100–2000 ms.
        this.method_37063(Ui.intSlider(col(1), y, w, "Debounce",
                "How long to wait after chat goes quiet before checking the grouped lines. Lower starts sooner.\n\nDefault: 350 ms",
                cfg.debounceMs, 100, 2000, v -> cfg.debounceMs = v, Ui::ms));
        label("Hover any setting for details.", left(), footerY() + 6, -9735815, innerWidth() - 90);
        addDone();
    }
}
