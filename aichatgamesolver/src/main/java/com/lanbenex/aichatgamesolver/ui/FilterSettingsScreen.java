/*
 * Lets the player tune the rules that decide which chat lines get passed on to the AI. It offers a
 * trigger-mode switch, five sliders over numeric thresholds, and two buttons that open list
 * editors for keywords and player-chat regexes. Every control writes directly into the shared
 * config object while you edit. Nothing is saved until onClose, which saves the whole config and
 * returns to the parent screen.
 */
package com.lanbenex.aichatgamesolver.ui;

import com.lanbenex.aichatgamesolver.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.config.ConfigManager;
import com.lanbenex.aichatgamesolver.config.ModConfig;

import java.util.Locale;

import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Stage A filter tuning — when the solver decides a chat line is a game round.
 * First item is the one almost every player should use: keywords-only mode.
 */
public final class FilterSettingsScreen extends Screen {

    /**
     * The single centred column of controls is 300 px wide.
     */
    private static final int W = 300;
    private final Screen parent;

    public FilterSettingsScreen(Screen parent) {
        super(Component.literal("Stage A Filter"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        this.addRenderableWidget(new StringWidget(0, 15, this.width, 20, this.title, this.font));
        // A local alias for the shared config. The sliders and list editors mutate that same
        // object, so the values are live before they are saved.
        ModConfig cfg = AiChatGameSolverClient.CONFIG;

        int x = this.width / 2 - W / 2;
        int y = 48;
        // Keywords-only: the AI is only called on lines matching a keyword.
        // Smart mode also lets formatting/burst signals trigger it.
        this.addRenderableWidget(Ui.hint(34, this.width,
                "§7Stage A decides §fwhich chat lines§7 are worth sending to the AI — it never calls the API.", this.font));
        // The label is built from the current mode. A click flips the boolean and rebuilds the
        // widgets, which is what makes the label show the new mode.
        this.addRenderableWidget(Ui.nav(x, y, W,
                "§fTrigger mode: " + (cfg.keywordOnlyMode ? "§aKEYWORDS ONLY" : "§eSmart (keywords + signals)"),
                "§aKEYWORDS ONLY§r (recommended): a line is sent to the AI ONLY when it contains one of your keywords — nothing else can trigger a paid call.\n\n§eSmart§r also uses formatting/burst signals to catch unlabeled games, but reacts to more ordinary chat (more tokens).\n\nEdit which keywords match with the button below.",
                () -> {
                    cfg.keywordOnlyMode = !cfg.keywordOnlyMode;
                    this.rebuildWidgets();
                }));
        y += 26;

        // The slider runs from 0.05 to 1.0 and shows two decimals with Locale.ROOT, so 0.25 always
        // renders as "0.25" rather than using a locale comma.
        this.addRenderableWidget(Ui.doubleSlider(x, y, W, "Symbol-ratio threshold",
                "Flags a chat line as 'decorated' when this share of its characters are symbols/formatting (one of several Stage A signals).\n\n§eDefault: 0.25\n§7Lower catches more lines but may trigger on normal chat; higher only flags very odd lines. Leave alone unless the solver misses rounds or reacts to regular chat. §8(advanced)",
                cfg.symbolRatioThreshold, 0.05, 1.0, v -> cfg.symbolRatioThreshold = v,
                v -> String.format(Locale.ROOT, "%.2f", v)));
        y += 24;
        // The range is 2 to 6, so the burst threshold can never be set below 2 lines from this
        // screen.
        this.addRenderableWidget(Ui.intSlider(x, y, W, "Burst-count threshold",
                "How many fast, non-player chat lines within the debounce window count as a game-round burst.\n\n§eDefault: 2\n§7Only raise this if the AI keeps getting asked about normal chat spam. §8(advanced)",
                cfg.burstCountThreshold, 2, 6, v -> cfg.burstCountThreshold = v));
        y += 24;
        // Range 100 to 2000 ms.
        this.addRenderableWidget(Ui.intSlider(x, y, W, "Debounce window (ms)",
                "How long Stage A waits after chat goes quiet before it groups the lines and checks them.\n\n§eDefault: 350 ms\n§7Raise if the AI receives half-finished questions on servers that post rounds slowly. §8(advanced)",
                cfg.debounceMs, 100, 2000, v -> cfg.debounceMs = v));
        y += 24;
        // Range 5 to 60 lines.
        this.addRenderableWidget(Ui.intSlider(x, y, W, "Chat buffer lines",
                "How many recent chat lines are kept in memory for burst detection and context.\n\n§eDefault: 20\n§7There is rarely a reason to change this. §8(advanced)",
                cfg.chatBufferLines, 5, 60, v -> cfg.chatBufferLines = v));
        y += 24;
        // Range 0 to 5. Zero is allowed and sends no surrounding lines.
        this.addRenderableWidget(Ui.intSlider(x, y, W, "Context lines sent to AI",
                "Extra chat lines sent before/after the question so the AI has context.\n\n§eDefault: 2\n§7Set 0 to use fewer API tokens. §8(advanced)",
                cfg.contextLines, 0, 5, v -> cfg.contextLines = v));
        // The extra 2 px here and after the mode button (26 instead of 24) separates the groups
        // visually.
        y += 26;
        // The entry count is baked into the label when the screen is built.
        this.addRenderableWidget(Ui.nav(x, y, W, "§a✒ Edit keywords (" + cfg.keywords.size() + ")",
                "Extra words that mark a chat line as a game message (e.g. your server's game name). Adding words the built-in list misses is the most useful thing to tune per server. §a(recommended)",
                () -> ScreenCompat.open(this.minecraft, new ListEditorScreen(this, "Stage A keywords", cfg.keywords))));
        y += 24;
        // Patterns that recognize typed player chat rebroadcast through the system channel;
        // matching lines are treated as player chat and never trigger the AI.
        this.addRenderableWidget(Ui.nav(x, y, W, "§12 Edit player-chat patterns (" + cfg.playerChatPatterns.size() + ")",
                "Advanced: regexes that recognize typed player chat on servers that rebroadcast it through the system channel. Lines matching these are treated as player chat and can NEVER trigger the AI — this is what stops players from faking \"Chatgame: ...\" announcements.\n\nOne regex per entry, matched case-insensitively against the full line. §8(advanced)",
                () -> ScreenCompat.open(this.minecraft, new ListEditorScreen(this, "Player-chat patterns", cfg.playerChatPatterns))));
        y += 24;
        // Done goes through onClose, so it saves just like leaving the screen any other way.
        this.addRenderableWidget(Ui.nav(x, y, W, "Done", null, this::onClose));
        this.addRenderableWidget(new StringWidget(0, this.height - 24, this.width, 10,
                Component.literal("§8Hover any setting for what it does and when to change it. Everything saves when you press Done."), this.font));
    }

    @Override
    public void onClose() {
        // Everything edited on this screen, including list changes made in child editors, is
        // written in this single save.
        ConfigManager.save(AiChatGameSolverClient.CONFIG);
        ScreenCompat.open(this.minecraft, parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
