/*
 * Builds the main settings menu and runs two stateful features: an update banner that follows
 * background updater progress, and capture of a custom key to open the menu. build() lays out rows
 * from a running y value that starts below the banner. The banner records in builtUpdateState the
 * updater state it was built for, and tick() rebuilds when UpdaterBridge.status() reports anything
 * different. Key capture flips capturingKey, which changes the subtitle, its color and the footer
 * button, and keyPressed() then takes the next key, saves the config and rebuilds. Child screens
 * open through open(), which cancels capture first.
 */
package com.lanbenex.aichatgamesolver.v26_2.ui;

import com.mojang.blaze3d.platform.InputConstants;
import com.lanbenex.aichatgamesolver.v26_2.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v26_2.compat.Platform;
import com.lanbenex.aichatgamesolver.v26_2.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.v26_2.compat.UpdaterBridge;
import com.lanbenex.aichatgamesolver.v26_2.config.ConfigManager;
import com.lanbenex.aichatgamesolver.v26_2.config.ModConfig;
import com.lanbenex.aichatgamesolver.v26_2.hud.AiAlert;
import com.lanbenex.aichatgamesolver.v26_2.hud.ErrorLog;

import java.util.Locale;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Main config menu — the grouped front door. All controls are custom-drawn
 * (see {@link Theme}); each group links out to a themed sub-screen, a nested
 * list editor, or runs an action in place.
 */
public final class ConfigScreen extends ThemedScreen {

    /**
     * True from a click on the menu-key button until the next key press, a second click, or a
     * child screen opening. subtitle(), subtitleColor(), tick(), build() and keyPressed() all read
     * it.
     */
    private boolean capturingKey;
    /** Update state the current widgets were built for; a change triggers a rebuild. */
    private String builtUpdateState = "";

    public ConfigScreen(Screen parent) {
        super("AI ChatGame Solver", parent);
    }

    @Override
    protected int preferredHeight() {
        // Trace: the base is 316. A visible banner adds 22 for its row, and with no updater the
        // update-toggle row is skipped, so 22 comes off. An AVAILABLE state gives 338; NONE gives
        // 294, because NONE shows no banner.
        int h = 316;
        if (hasUpdateBanner(UpdaterBridge.status()[0])) {
            h += 22;
        }
        if (!hasUpdater()) {
            h -= 22;
        }
        return h;
    }

    /** True unless the updater reports its state as NONE. */
    private static boolean hasUpdater() {
        // Element 0 of status() holds the state name, and this check decides both the height and
        // whether the update-toggle row is built.
        return !"NONE".equals(UpdaterBridge.status()[0]);
    }

    private static boolean hasUpdateBanner(String state) {
        // Only these states draw a banner row. Any other state, NONE included, adds nothing.
        return switch (state) {
            case "AVAILABLE", "DOWNLOADING", "READY", "ERROR", "UNSUPPORTED" -> true;
            default -> false;
        };
    }

    /** Catch background update progress even while the player is just looking. */
    @Override
    public void tick() {
        super.tick();
        String[] st = UpdaterBridge.status();
        // Compares state plus version with what the widgets were built from, so a version change
        // alone also triggers a rebuild. While a key is being captured the check is skipped, so
        // the banner can lag and then catches up on the first tick after capture ends.
        if (!capturingKey && !((st[0] + st[1]).equals(builtUpdateState))) {
            rebuildWidgets();
        }
    }

    /** The update banner for the current updater state. Returns the new y. */
    private int updateBanner(int y) {
        String[] st = UpdaterBridge.status();
        // Recorded even when no banner is shown, so tick() does not rebuild on every tick in those
        // states.
        builtUpdateState = st[0] + st[1];
        if (!hasUpdateBanner(st[0])) {
            return y;
        }
        String ver = st[1];
        String label;
        // A no-op default, so the DOWNLOADING bar and the fallback bar can be clicked but do
        // nothing.
        Button.OnPress action = b -> { };
        FlatButton.Kind kind = FlatButton.Kind.PRIMARY;
        switch (st[0]) {
            case "AVAILABLE" -> {
                label = "\u26A0 Update " + ver + " is available - click to download";
                action = b -> {
                    UpdaterBridge.call("downloadNow");
                    // Rebuilds at once so the label can change without waiting for tick(); later
                    // progress is still caught by tick().
                    rebuildWidgets();
                };
            }
            case "DOWNLOADING" -> label = "Downloading update " + ver + "\u2026";
            case "READY" -> {
                label = "\u2714 Update " + ver + " downloaded - click to close the game and install";
                // Yes stops the client. No reopens this same instance, so its fields, including
                // builtUpdateState, are kept.
                action = b -> ScreenCompat.open(minecraft, new ConfirmScreen(yes -> {
                    if (yes) {
                        minecraft.stop();
                    } else {
                        ScreenCompat.open(minecraft, this);
                    }
                },
                        Component.literal("Close the game to install update " + ver + "?"),
                        Component.literal("The update installs as the game closes. Open the game again from your launcher.")));
            }
            case "ERROR" -> {
                label = "\u26A0 Update problem - click to try again";
                kind = FlatButton.Kind.DANGER;
                action = b -> {
                    UpdaterBridge.call("checkAgain");
                    rebuildWidgets();
                };
            }
            // Only UNSUPPORTED can reach this branch, because hasUpdateBanner() already filtered
            // out every other state. It gets the neutral style and the no-op action.
            default -> {
                label = "Update checks unavailable for this copy";
                kind = FlatButton.Kind.NORMAL;
            }
        }
        FlatButton bar = new FlatButton(left(), y, innerWidth(), 20, Component.literal(label), action);
        bar.kind(kind);
        // Element 2 of status() supplies the bar's tooltip text.
        bar.setTooltip(Ui.tip(st[2]));
        addRenderableWidget(bar);
        // Moves past the 20 px bar plus a 2 px gap.
        return y + 22;
    }

    private static boolean hasKey() {
        String key = AiChatGameSolverClient.CONFIG.apiKey;
        // A null or whitespace-only key counts as missing; this result drives both the subtitle
        // text and its color.
        return key != null && !key.isBlank();
    }

    @Override
    protected String subtitle() {
        if (capturingKey) {
            return "Press the key to open this menu.  Esc cancels, Backspace resets to U.";
        }
        return hasKey() ? "Ready. Your API key is saved." : "Setup needed: open AI provider and add an API key.";
    }

    @Override
    protected int subtitleColor() {
        if (capturingKey) {
            return 0xFF5B8DEF;
        }
        // Blue during capture, gray when a key is saved, red when setup is still needed.
        return hasKey() ? 0xFF6B7179 : 0xFFE0706A;
    }

    @Override
    protected void build() {
        ModConfig cfg = AiChatGameSolverClient.CONFIG;
        int w = half();

        // general: master switch, then independent behaviour toggles
        int y = section("General", updateBanner(top()));
        addRenderableWidget(Ui.toggle(col(0), y, w, "Solver",
                "Master switch. When off, nothing is detected or typed. "
                + "You can also bind a toggle key in Options > Controls.\n\nDefault: On",
                () -> cfg.masterEnabled, v -> cfg.masterEnabled = v));
        addRenderableWidget(Ui.toggle(col(1), y, w, "Fast mode",
                "Classifies and solves in one AI call and pre-warms the connection, "
                + "roughly halving response time.\n\nDefault: On",
                () -> cfg.fastMode, v -> cfg.fastMode = v));
        y += 22;
        addRenderableWidget(Ui.toggle(col(0), y, w, "Status overlay",
                "Small top-left panel showing what the solver is doing. Turn off to show nothing on screen.\n\nDefault: On",
                () -> cfg.hudEnabled, v -> cfg.hudEnabled = v));
        addRenderableWidget(Ui.toggle(col(1), y, w, "Debug messages",
                "Prints every pipeline decision as gray chat text. Only useful while diagnosing a problem.\n\nDefault: Off",
                () -> cfg.debugLogging, v -> cfg.debugLogging = v));
        // This row is skipped when the state is NONE, which matches the 22 px taken off in
        // preferredHeight().
        if (hasUpdater()) {
            y += 22;
            // These two toggles read and write through UpdaterBridge by method name instead of
            // through ModConfig.
            addRenderableWidget(Ui.toggle(col(0), y, w, "Update checks",
                    "Checks BuiltByBit for a new version on launch, on every server join and every few hours, and shows a popup.\n\nDefault: On",
                    () -> UpdaterBridge.get("isEnabled"),
                    v -> UpdaterBridge.set("setEnabled", v)));
            addRenderableWidget(Ui.toggle(col(1), y, w, "Auto-update",
                    "Downloads new versions by itself and installs them when you close the game. The old version is kept as a backup.\n\nDefault: Off",
                    () -> UpdaterBridge.get("isAutoDownload"),
                    v -> UpdaterBridge.set("setAutoDownload", v)));
        }

        // setup: the required provider/key first, the rest in pairs
        y += 28;
        y = section("Setup", y);
        FlatButton ai = Ui.nav(col(0), y, w, "AI provider", null,
                "Start here: pick a provider (Groq and Google AI Studio have free keys), paste your API key and test it.",
                () -> open(new AiSettingsScreen(this)));
        // The warning label and tooltip depend on the model configured at build time, so they
        // appear or clear only when the screen is rebuilt.
        if (AiAlert.recentlyRateLimited(cfg.model)) {
            ai.trailing(() -> "\u26A0 rate limit  \u203A", () -> 0xFFE0706A);
            ai.setTooltip(Ui.tip("Your model hit its rate limit. Open this and click Next model, or wait a minute."));
        }
        addRenderableWidget(ai);
        addRenderableWidget(Ui.nav(col(1), y, w, "Answers & typing", null, "How confident the AI must be, typing delays, and auto-send vs. manual Enter.",
                () -> open(new AnswerSettingsScreen(this))));
        y += 22;
        addRenderableWidget(Ui.nav(col(0), y, w, "Chat filter", null, "Which chat lines count as a chat game, plus the keyword list.",
                () -> open(new FilterSettingsScreen(this))));
        addRenderableWidget(Ui.nav(col(1), y, w, "Server context", String.valueOf(cfg.serverContexts.size()),
                "Per-server notes and memories that are sent to the AI, so it knows the server's theme.",
                () -> open(new ServerContextScreen(this))));
        y += 22;
        addRenderableWidget(Ui.nav(col(0), y, w, "Speed & retries", null,
                "Retry counts, AI timeout, fast mode and instant built-in answers.",
                () -> open(new SpeedScreen(this))));
        addRenderableWidget(Ui.nav(col(1), y, w, "Built-in answers", null,
                "Math, word games, learned answers and your own answers. None of them use the AI.",
                () -> open(new BuiltInScreen(this))));

        // servers and activity
        y += 28;
        y = section("Servers & activity", y);

        addRenderableWidget(Ui.nav(col(0), y, w, "Allow list", String.valueOf(cfg.serverAllowList.size()),
                "If not empty, the solver only runs on servers whose address contains one of these entries.",
                () -> open(new ListEditorScreen(this, "Allow list",
                        "Only run on servers whose address contains one of these.", cfg.serverAllowList))));
        addRenderableWidget(Ui.nav(col(1), y, w, "Block list", String.valueOf(cfg.serverBlockList.size()),
                "The solver never runs on servers whose address contains one of these entries.",
                () -> open(new ListEditorScreen(this, "Block list",
                        "Never run on servers whose address contains one of these.", cfg.serverBlockList))));

        y += 22;
        // Read once per build. The trailing lambda captures this value, so the count stays fixed
        // until the next rebuild.
        int errors = ErrorLog.errorCount();
        FlatButton log = Ui.nav(col(0), y, w, "Activity log", errors > 0 ? errors + " errors" : null,
                "Every AI failure and pipeline event, newest first. If a round was not answered, the reason is here.",
                () -> open(new LogScreen(this)));
        if (errors > 0) {
            log.trailing(() -> errors + " errors  \u203A", () -> 0xFFE0706A);
        }
        addRenderableWidget(log);
        addRenderableWidget(Ui.nav(col(1), y, w, "Stats & history", null,
                "Totals, solve graphs and every round with its answer and timings.",
                () -> open(new StatsScreen(this))));

        // footer
        FlatButton key = new FlatButton(left(), footerY(), 150, 20,
                Component.literal(capturingKey ? "Press a key…" : "Menu key"), b -> {
                    // A second click cancels capture without changing the stored key.
                    capturingKey = !capturingKey;
                    rebuildWidgets();
                });
        // While capturing, the button shows "Press a key…" with no trailing key name.
        if (!capturingKey) {
            key.trailing(() -> keyDisplayName(cfg.customOpenKeyCode), () -> 0xFF5B8DEF);
        }
        key.setTooltip(Ui.tip("Click, then press the key that should open this menu."));
        addRenderableWidget(key);
        addDone();
    }

    /** Opens a child screen cleanly: key capture is cancelled first. */
    private void open(Screen screen) {
        // Cleared before leaving, so capture is not still active when this screen is shown again
        // as the child's parent.
        capturingKey = false;
        ScreenCompat.open(minecraft, screen);
    }

    private static String keyDisplayName(int code) {
        // A negative code means no custom key is set. It is shown as "U", which matches the
        // subtitle's Backspace hint.
        if (code < 0) {
            return "U";
        }
        // Falls back to "Key " plus the code when the platform gives a blank name; otherwise the
        // name is upper-cased with Locale.ROOT so it does not depend on the system locale.
        String name = Platform.keyboardType().getOrCreate(code).getDisplayName().getString();
        return (name == null || name.isBlank()) ? ("Key " + code) : name.toUpperCase(Locale.ROOT);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Any key ends capture. Backspace stores -1, which is shown as U, Escape keeps the old
        // code, and any other key becomes the new code. The config is then saved at once, and
        // returning true keeps Escape from also closing the screen.
        if (capturingKey) {
            int key = InputConstants.getKey(event).getValue();
            if (key == InputConstants.KEY_BACKSPACE) {
                AiChatGameSolverClient.CONFIG.customOpenKeyCode = -1;
            } else if (key != InputConstants.KEY_ESCAPE) {
                AiChatGameSolverClient.CONFIG.customOpenKeyCode = key;
            }
            capturingKey = false;
            ConfigManager.save(AiChatGameSolverClient.CONFIG);
            rebuildWidgets();
            return true;
        }
        // Outside capture, keys go through normal screen handling.
        return super.keyPressed(event);
    }
}
