/*
 * Builds the page of answers that need no AI call: toggles and a slider bound to the shared config
 * through getter and setter lambdas, a two-click button that empties AnswerMemory, and a link to a
 * list editor for custom answers. build() places widgets from top to bottom. It moves y by 22
 * between rows and by 28 before each section(). Each change lands on the live config object at
 * once, so there is no separate apply step.
 */
package com.lanbenex.aichatgamesolver.v26_3.ui;

import com.lanbenex.aichatgamesolver.v26_3.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v26_3.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.v26_3.config.ModConfig;
import com.lanbenex.aichatgamesolver.v26_3.pipeline.AnswerMemory;

import net.minecraft.client.gui.screens.Screen;

/**
 * The answers the solver knows without calling the AI, in one place: the local
 * solvers, answers learned from the server itself, and custom answers.
 */
public final class BuiltInScreen extends ThemedScreen {

    /**
     * Arms the two-click clear. It is a field, so it survives rebuildWidgets(), and build() reads
     * it to pick the button label.
     */
    private boolean confirmClear;

    public BuiltInScreen(Screen parent) {
        super("Built-in answers", parent);
    }

    @Override
    protected String subtitle() {
        return "Answers found without the AI. Free and instant.";
    }

    @Override
    protected int preferredHeight() {
        return 262;
    }

    @Override
    protected void build() {
        ModConfig cfg = AiChatGameSolverClient.CONFIG;
        // The width of each of the two columns, shared by every widget placed with col(0) or
        // col(1).
        final int w = half();

        int y = section("Solvers", top());
        addRenderableWidget(Ui.toggle(col(0), y, w, "Math",
            "Works out plain sums like \"144 ÷ 12 = ?\" or \"What is 15 + 23?\" itself. "
                + "Equations with an unknown still go to the AI.\n\nDefault: On",
            () -> cfg.localMath, v -> cfg.localMath = v));
        addRenderableWidget(Ui.toggle(col(1), y, w, "Unscramble & reverse",
            "Solves reverse rounds and unscrambles that spell exactly one Minecraft word, "
                + "including when the word is on the next line.\n\nDefault: On",
            () -> cfg.localWordGames, v -> cfg.localWordGames = v));
        y += 22;
        addRenderableWidget(Ui.toggle(col(0), y, w, "Guess the number",
            "In \"guess a number between 1 and 20\" rounds, keeps guessing until it wins or the "
                + "round ends. Uses higher/lower hints and skips numbers others already tried. "
                + "Needs auto-send.\n\nDefault: On",
            () -> cfg.numberGuessing, v -> cfg.numberGuessing = v));
        // Ranges from 1 to 50. It starts from cfg.maxGuesses as read when build() runs.
        addRenderableWidget(Ui.intSlider(col(1), y, w, "Max guesses",
            "Most guesses in one number round.\n\nDefault: 15", cfg.maxGuesses, 1, 50,
            v -> cfg.maxGuesses = v));

        y += 28;
        y = section("Learned answers", y);
        addRenderableWidget(Ui.toggle(col(0), y, w, "Learn answers",
            "When a server reveals the answer after a round (\"Answer: 12\", \"Word: COMPUTER\"), "
                + "it is saved. The next time the same round appears, it is answered with no AI "
                + "call.\n\nDefault: On",
            () -> cfg.learnAnswers, v -> cfg.learnAnswers = v));
        // Read once per build, so the count in the label changes only on a rebuild, which the
        // click handler always triggers.
        int saved = AnswerMemory.size();
        addRenderableWidget(Ui.button(col(1), y, w,
            confirmClear ? "Click again to clear" : "Clear " + saved + " saved",
            FlatButton.Kind.DANGER, "Deletes every learned answer.", () -> {
                // The flag is tested before it is flipped. A first click only sets it to true and
                // relabels the button. A second click clears the memory and sets it back to false.
                // Swapping the two lines would clear on the first click.
                if (confirmClear) AnswerMemory.clear();
                confirmClear = !confirmClear;
                rebuildWidgets();
            }));

        y += 28;
        y = section("Your answers", y);
        // The count is taken at build time. The editor gets a reference to cfg.customAnswers, not
        // a new list.
        addRenderableWidget(Ui.nav(col(0), y, innerWidth(), "Custom answers",
            String.valueOf(cfg.customAnswers.size()),
            "Your own answers, written as \"trigger => answer\". If a chat game contains the "
                + "trigger, the answer is used. Checked before everything else.",
            () -> ScreenCompat.open(minecraft,
                new ListEditorScreen(this, "Custom answers",
                    "One per entry: trigger => answer, e.g. what is the server name => MyServer",
                    cfg.customAnswers))));

        // Given a width 90 short of the full inner width.
        label("Hover any setting for details.", left(), footerY() + 6, -9735815,
            innerWidth() - 90);
        addDone();
    }
}
