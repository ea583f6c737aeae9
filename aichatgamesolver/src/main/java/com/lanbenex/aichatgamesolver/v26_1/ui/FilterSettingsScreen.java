/*
 * Settings page for the chat filter that decides which lines reach the AI. build() adds a
 * trigger-mode switch, navigation buttons that open list editors on the config's keyword,
 * player-chat regex and ignore-phrase lists, and sliders for the detection thresholds. Every
 * control writes straight into the shared CONFIG object, and each slider's minimum and maximum
 * bound the values its setter can store.
 */
package com.lanbenex.aichatgamesolver.v26_1.ui;

import com.lanbenex.aichatgamesolver.v26_1.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v26_1.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.v26_1.config.ModConfig;

import java.util.Locale;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** How the solver recognizes a chat round before the AI ever looks at it. */
public final class FilterSettingsScreen extends ThemedScreen {

    public FilterSettingsScreen(Screen parent) {
        super("Chat filter", parent);
    }

    @Override
    protected String subtitle() {
        return "Decides which chat lines are worth sending to the AI.";
    }

    @Override
    protected int preferredHeight() {
        return 254;
    }

    @Override
    protected void build() {
        ModConfig cfg = AiChatGameSolverClient.CONFIG;
        // Each half-width control fills one column, and two of them share each row.
        int w = half();

        int y = section("Trigger", top());
        // The click only flips the flag and does not rebuild the widgets. The trailing supplier
        // below reads the flag again on each draw, so the shown mode still updates.
        FlatButton mode = new FlatButton(left(), y, innerWidth(), 20, Component.literal("Trigger mode"),
                b -> cfg.keywordOnlyMode = !cfg.keywordOnlyMode);
        // true shows "Keywords only" and false shows "Smart".
        mode.trailing(() -> cfg.keywordOnlyMode ? "Keywords only" : "Smart", () -> -10777105);
        mode.setTooltip(Ui.tip("Keywords only (recommended): a line reaches the AI only if it contains "
                + "one of your keywords.\n\nSmart: also uses formatting and burst signals to catch "
                + "unlabeled games, but reacts to more ordinary chat (more API calls)."));
        addRenderableWidget(mode);

        y += 22;
        // The editor receives the config's own keyword list. The count beside the button is read
        // when this page is built.
        addRenderableWidget(Ui.nav(col(0), y, w, "Keywords", String.valueOf(cfg.keywords.size()),
                "Words that mark a chat line as a game message, such as your server's game name.",
                () -> ScreenCompat.open(minecraft,
                        new ListEditorScreen(this, "Keywords", "Words that mark a chat line as a chat game.",
                                cfg.keywords))));
        // The entry description says patterns are matched against the whole line and
        // case-insensitively. That matching happens wherever the patterns are applied, not on this
        // screen.
        addRenderableWidget(Ui.nav(col(1), y, w, "Player-chat patterns",
                String.valueOf(cfg.playerChatPatterns.size()),
                "Regexes that recognize player chat on servers that rebroadcast it as system messages. "
                        + "Matching lines can never trigger the AI, so players cannot fake announcements.",
                () -> ScreenCompat.open(minecraft,
                        new ListEditorScreen(this, "Player-chat patterns",
                                "One regex per entry, matched against the whole line (case-insensitive).",
                                cfg.playerChatPatterns))));

        y += 22;
        // The count shown is the size of ignorePhrases when the page was built.
        addRenderableWidget(Ui.nav(col(0), y, w, "Ignore phrases",
                String.valueOf(cfg.ignorePhrases.size()),
                "Chat lines containing any of these phrases are never sent to the AI, such as vote or "
                        + "purchase broadcasts and round results.",
                () -> ScreenCompat.open(minecraft,
                        new ListEditorScreen(this, "Ignore phrases",
                                "Chat lines containing any of these are never sent to the AI.",
                                cfg.ignorePhrases))));

        y += 28;
        y = section("Advanced tuning", y);
        // The slider runs from 0.05 to 1.00. At 0.25, a 40-character line is flagged once 10 of
        // its characters are symbols.
        addRenderableWidget(Ui.doubleSlider(col(0), y, w, "Symbol ratio",
                "Flags a line as decorated when this share of its characters are symbols.\n\nDefault: "
                        + "0.25. Leave alone unless rounds are missed or normal chat triggers it.",
                cfg.symbolRatioThreshold, 0.05, 1.00,
                v -> cfg.symbolRatioThreshold = v,
                v -> String.format(Locale.ROOT, "%.2f", Double.valueOf(v))));
        // The lower bound of 2 means a single fast line can never count as a burst.
        addRenderableWidget(Ui.intSlider(col(1), y, w, "Burst count",
                "How many fast non-player lines in the debounce window count as a game burst.\n\nDefault: 2",
                cfg.burstCountThreshold, 2, 6, v -> cfg.burstCountThreshold = v));

        y += 22;
        // Values run from 100 to 2000 and are shown through Ui::ms. The setter stores the plain
        // integer.
        addRenderableWidget(Ui.intSlider(col(0), y, w, "Debounce",
                "How long to wait after chat goes quiet before checking the grouped lines.\n\n"
                        + "Default: 350 ms. Raise it if the AI gets half-finished questions.",
                cfg.debounceMs, 100, 2000, v -> cfg.debounceMs = v, Ui::ms));
        // The buffer size is limited to 5..60 lines.
        addRenderableWidget(Ui.intSlider(col(1), y, w, "Chat buffer",
                "How many recent chat lines are kept for burst detection and context.\n\nDefault: 20",
                cfg.chatBufferLines, 5, 60, v -> cfg.chatBufferLines = v));

        y += 22;
        // Zero is allowed here, unlike the other sliders, and sends the question with no extra
        // lines.
        addRenderableWidget(Ui.intSlider(col(0), y, w, "Context lines",
                "Extra chat lines sent around the question so the AI has context.\n\n"
                        + "Default: 2. Set 0 to use fewer tokens.",
                cfg.contextLines, 0, 5, v -> cfg.contextLines = v));

        label("Hover any setting for details.", left(), footerY() + 6, -9735815, innerWidth() - 90);
        addDone();
    }
}
