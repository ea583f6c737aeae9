/*
 * Builds the settings page for answers found without the AI. It holds toggles and a slider bound
 * to fields of the shared ModConfig, a two-click button that empties AnswerMemory, and a nav row
 * that opens a ListEditorScreen on the custom trigger => answer list. Each widget reads and writes
 * the config through getter and setter lambdas, so the page keeps no copy of those values. Its
 * only state of its own is confirmClear, a field that outlives method_41843 and switches the clear
 * button's label and effect between builds.
 */
package com.lanbenex.aichatgamesolver.v1_21_11.ui;

import com.lanbenex.aichatgamesolver.v1_21_11.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v1_21_11.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.v1_21_11.config.ModConfig;
import com.lanbenex.aichatgamesolver.v1_21_11.pipeline.AnswerMemory;

import net.minecraft.class_437;

/** Built-in solvers, learned answers and the custom trigger => answer rules. */
public final class BuiltInScreen extends ThemedScreen {

    /**
     * False until the first click on the clear button. While true, the next click empties
     * AnswerMemory and sets it back to false.
     */
    private boolean confirmClear;

    public BuiltInScreen(class_437 parent) {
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
        int w = half();
        // Rows within a section step y by 22 and by 28 before the next section heading starts.
        int y = section("Solvers", top());
        method_37063(Ui.toggle(col(0), y, w, "Math",
                "Works out plain sums like \"144 ÷ 12 = ?\" or \"What is 15 + 23?\" itself. Equations "
                        + "with an unknown still go to the AI.\n\nDefault: On",
                () -> cfg.localMath, value -> cfg.localMath = value));
        method_37063(Ui.toggle(col(1), y, w, "Unscramble & reverse",
                "Solves reverse rounds and unscrambles that spell exactly one Minecraft word, including "
                        + "when the word is on the next line.\n\nDefault: On",
                () -> cfg.localWordGames, value -> cfg.localWordGames = value));
        y += 22;
        method_37063(Ui.toggle(col(0), y, w, "Guess the number",
                "In \"guess a number between 1 and 20\" rounds, keeps guessing until it wins or the "
                        + "round ends. Uses higher/lower hints and skips numbers others already tried. "
                        + "Needs auto-send.\n\nDefault: On",
                () -> cfg.numberGuessing, value -> cfg.numberGuessing = value));
        // The slider runs from 1 to 50, and its setter writes the value straight into
        // cfg.maxGuesses.
        method_37063(Ui.intSlider(col(1), y, w, "Max guesses", "Most guesses in one number round.\n\nDefault: 15",
                cfg.maxGuesses, 1, 50, value -> cfg.maxGuesses = value));
        y += 28;

        y = section("Learned answers", y);
        method_37063(Ui.toggle(col(0), y, w, "Learn answers",
                "When a server reveals the answer after a round (\"Answer: 12\", \"Word: COMPUTER\"), it "
                        + "is saved. The next time the same round appears, it is answered with no AI call.\n\n"
                        + "Default: On",
                () -> cfg.learnAnswers, value -> cfg.learnAnswers = value));
        // Read once per build, so the count in the label changes only when the widgets are built
        // again, as they are after each click below.
        int saved = AnswerMemory.size();
        method_37063(Ui.button(col(1), y, w,
                confirmClear ? "Click again to clear" : "Clear " + saved + " saved",
                FlatButton.Kind.DANGER, "Deletes every learned answer.", () -> {
                    // The first click only arms the button and the second one clears. Example:
                    // with 12 saved the label reads "Clear 12 saved"; one click shows "Click again
                    // to clear"; a second click empties the memory and the next build shows "Clear
                    // 0 saved".
                    if (confirmClear) AnswerMemory.clear();
                    confirmClear = !confirmClear;
                    // Runs method_41843 so the button is recreated with the label that matches the
                    // new confirmClear and count.
                    method_41843();
                }));
        y += 28;

        y = section("Your answers", y);
        // The list editor receives the cfg.customAnswers list object itself, and the count shown
        // in this row is read at build time.
        method_37063(Ui.nav(col(0), y, innerWidth(), "Custom answers",
                String.valueOf(cfg.customAnswers.size()),
                "Your own answers, written as \"trigger => answer\". If a chat game contains the trigger, "
                        + "the answer is used. Checked before everything else.",
                () -> ScreenCompat.open(field_22787, new ListEditorScreen(this, "Custom answers",
                        "One per entry: trigger => answer, e.g. what is the server name => MyServer",
                        cfg.customAnswers))));
        // The hint sits just below footerY() and is limited to 90 pixels less than the inner
        // width.
        label("Hover any setting for details.", left(), footerY() + 6, -9735815, innerWidth() - 90);
        addDone();
    }
}
