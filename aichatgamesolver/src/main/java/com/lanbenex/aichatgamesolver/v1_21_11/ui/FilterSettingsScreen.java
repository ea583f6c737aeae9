/*
 * Builds the chat filter page. It has a trigger-mode button, nav rows that open ListEditorScreen
 * on the keyword, player-chat-pattern and ignore-phrase lists, and sliders for the detection
 * thresholds and buffer sizes. Every control reads and writes the shared ModConfig directly, and
 * each nav row shows its list's size as read when the page is built. Rows step by 22 within a
 * section and by 28 before the next heading.
 */
package com.lanbenex.aichatgamesolver.v1_21_11.ui;

import com.lanbenex.aichatgamesolver.v1_21_11.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v1_21_11.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.v1_21_11.config.ModConfig;

import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_437;

/** Chat filter settings and keyword list entry points. */
public final class FilterSettingsScreen extends ThemedScreen {

    public FilterSettingsScreen(class_437 parent) {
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
        int w = half();
        int y = section("Trigger", top());
        // The press handler flips cfg.keywordOnlyMode without rebuilding. The trailing text below
        // is a supplier, so it shows the new mode whenever it is read again.
        FlatButton mode = new FlatButton(left(), y, innerWidth(), 20, class_2561.method_43470("Trigger mode"),
                b -> cfg.keywordOnlyMode = !cfg.keywordOnlyMode);
        mode.trailing(() -> cfg.keywordOnlyMode ? "Keywords only" : "Smart", () -> -10777105);
        mode.method_47400(Ui.tip("Keywords only (recommended): a line reaches the AI only if it contains "
                + "one of your keywords.\n\nSmart: also uses formatting and burst signals to catch "
                + "unlabeled games, but reacts to more ordinary chat (more API calls)."));
        method_37063(mode);
        y += 22;

        // Each list editor receives the config's own list object. The count beside the row is a
        // string taken at build time.
        method_37063(Ui.nav(col(0), y, w, "Keywords", String.valueOf(cfg.keywords.size()),
                "Words that mark a chat line as a game message, such as your server's game name.",
                () -> ScreenCompat.open(field_22787, new ListEditorScreen(this, "Keywords",
                        "Words that mark a chat line as a chat game.", cfg.keywords))));
        // Entries in this list are regexes, as the editor's hint tells the user, while the keyword
        // and ignore-phrase lists hold plain text.
        method_37063(Ui.nav(col(1), y, w, "Player-chat patterns", String.valueOf(cfg.playerChatPatterns.size()),
                "Regexes that recognize player chat on servers that rebroadcast it as system messages. "
                        + "Matching lines can never trigger the AI, so players cannot fake announcements.",
                () -> ScreenCompat.open(field_22787, new ListEditorScreen(this, "Player-chat patterns",
                        "One regex per entry, matched against the whole line (case-insensitive).", cfg.playerChatPatterns))));
        y += 22;
        method_37063(Ui.nav(col(0), y, w, "Ignore phrases", String.valueOf(cfg.ignorePhrases.size()),
                "Chat lines containing any of these phrases are never sent to the AI, such as vote or "
                        + "purchase broadcasts and round results.",
                () -> ScreenCompat.open(field_22787, new ListEditorScreen(this, "Ignore phrases",
                        "Chat lines containing any of these are never sent to the AI.", cfg.ignorePhrases))));
        y += 28;

        y = section("Advanced tuning", y);
        // The slider runs from 0.05 to 1.0. Its value is shown with two decimals using
        // Locale.ROOT, so 0.25 reads "0.25" with a dot in every locale.
        method_37063(Ui.doubleSlider(col(0), y, w, "Symbol ratio",
                "Flags a line as decorated when this share of its characters are symbols.\n\nDefault: "
                        + "0.25. Leave alone unless rounds are missed or normal chat triggers it.",
                cfg.symbolRatioThreshold, 0.05, 1.0, value -> cfg.symbolRatioThreshold = value,
                value -> String.format(Locale.ROOT, "%.2f", value)));
        // The slider runs from 2 to 6, so the default of 2 is also the lowest value allowed.
        method_37063(Ui.intSlider(col(1), y, w, "Burst count",
                "How many fast non-player lines in the debounce window count as a game burst." + "\n\nDefault: 2",
                cfg.burstCountThreshold, 2, 6, value -> cfg.burstCountThreshold = value));
        y += 22;
        // The slider runs from 100 to 2000, and its value text is formatted by Ui::ms.
        method_37063(Ui.intSlider(col(0), y, w, "Debounce",
                "How long to wait after chat goes quiet before checking the grouped lines.\n\nDefault: 350 ms."
                        + " Raise it if the AI gets half-finished questions.",
                cfg.debounceMs, 100, 2000, value -> cfg.debounceMs = value, Ui::ms));
        // The slider runs from 5 to 60 lines.
        method_37063(Ui.intSlider(col(1), y, w, "Chat buffer",
                "How many recent chat lines are kept for burst detection and context." + "\n\nDefault: 20",
                cfg.chatBufferLines, 5, 60, value -> cfg.chatBufferLines = value));
        y += 22;
        // The slider runs from 0 to 5. Zero is allowed and is the setting the tooltip suggests for
        // using fewer tokens.
        method_37063(Ui.intSlider(col(0), y, w, "Context lines",
                "Extra chat lines sent around the question so the AI has context.\n\nDefault: 2. Set 0 to "
                        + "use fewer tokens.",
                cfg.contextLines, 0, 5, value -> cfg.contextLines = value));
        // Same footer hint as the other pages, 90 pixels narrower than the inner width.
        label("Hover any setting for details.", left(), footerY() + 6, -9735815, innerWidth() - 90);
        addDone();
    }
}
