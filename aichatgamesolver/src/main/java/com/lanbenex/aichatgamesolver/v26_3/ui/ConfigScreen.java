/*
 * The root settings screen. build() lays out an optional updater banner, the general toggles,
 * buttons to every sub-screen and a footer button that captures the key used to open this menu.
 * Updater data comes from UpdaterBridge.status() as a string array: state at index 0, version at 1
 * and tooltip text at 2. tick() compares state plus version with what build() last used and
 * rebuilds on any change. Key capture is a mode held in capturingKey. The footer button arms it,
 * keyPressed consumes the next key, saves the config and rebuilds, and the subtitle shows
 * instructions while the mode is on.
 */
package com.lanbenex.aichatgamesolver.v26_3.ui;

import com.mojang.blaze3d.platform.InputConstants;
import com.lanbenex.aichatgamesolver.v26_3.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v26_3.compat.Platform;
import com.lanbenex.aichatgamesolver.v26_3.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.v26_3.compat.UpdaterBridge;
import com.lanbenex.aichatgamesolver.v26_3.config.ConfigManager;
import com.lanbenex.aichatgamesolver.v26_3.config.ModConfig;
import com.lanbenex.aichatgamesolver.v26_3.hud.AiAlert;
import com.lanbenex.aichatgamesolver.v26_3.hud.ErrorLog;

import java.util.Locale;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Root of the settings: general switches, the update banner and links to every
 * settings page.
 */
public final class ConfigScreen extends ThemedScreen {

    /**
     * While true, keyPressed swallows every key, the subtitle text and colour switch, and tick()
     * makes no rebuilds.
     */
    private boolean capturingKey;

    public ConfigScreen(Screen parent) {
        super("AI ChatGame Solver", parent);
    }

    @Override
    protected int preferredHeight() {
        // Starts at 316, adds 22 for a banner row and removes 22 when the updater toggle row is
        // skipped. State "NONE" gives 294, "AVAILABLE" gives 338, and an updater with no banner
        // gives 316.
        return 316 + (hasUpdateBanner(UpdaterBridge.status()[0]) ? 22 : 0)
            - (hasUpdater() ? 0 : 22);
    }

    private static boolean hasUpdater() {
        // Only "NONE" means there is no updater. Every other state counts as present, including
        // states that draw no banner.
        return !"NONE".equals(UpdaterBridge.status()[0]);
    }

    private static boolean hasUpdateBanner(String state) {
        return switch (state) {
            // Only these five states draw a bar. For any other state updateBanner returns y
            // unchanged.
            case "AVAILABLE", "DOWNLOADING", "READY", "ERROR", "UNSUPPORTED" -> true;
            default -> false;
        };
    }

    /** State of the widgets {@link #build} actually laid out. */
    private String builtUpdateState = "";

    /**
     * {@link #build} reads the updater's status once, so rebuild when its state
     * or version changes while this screen is open.
     */
    @Override
    public void tick() {
        super.tick();
        // Joining state and version means a new version under the same state also triggers a
        // rebuild. While a key is being captured, changes wait; the rebuild in keyPressed picks
        // them up.
        String[] st = UpdaterBridge.status();
        if (!capturingKey && !(st[0] + st[1]).equals(builtUpdateState)) rebuildWidgets();
    }

    /** The updater's status bar. Empty when there is nothing to show. */
    private int updateBanner(int y) {
        String[] st = UpdaterBridge.status();
        // Recorded before the early return so banner-less states are remembered too. Without this,
        // a state such as "NONE" would never match in tick() and the screen would rebuild on every
        // tick.
        builtUpdateState = st[0] + st[1];
        if (!hasUpdateBanner(st[0])) return y;

        String ver = st[1];
        String label;
        // Defaults to a no-op action and PRIMARY kind. Only the cases that need something else
        // override them, so "DOWNLOADING" shows a primary bar that does nothing when clicked.
        Button.OnPress action = b -> {};
        FlatButton.Kind kind = FlatButton.Kind.PRIMARY;
        switch (st[0]) {
            case "AVAILABLE" -> {
                label = "⚠ Update " + ver + " is available - click to download";
                action = b -> {
                    // Rebuilding right after the call re-reads the status at once instead of
                    // waiting for the next tick().
                    UpdaterBridge.call("downloadNow");
                    rebuildWidgets();
                };
            }
            case "DOWNLOADING" -> label = "Downloading update " + ver + "…";
            case "READY" -> {
                label = "✔ Update " + ver + " downloaded - click to close the game and install";
                // Confirming stops the client. Declining reopens this same screen instance.
                action = b -> ScreenCompat.open(minecraft,
                    new ConfirmScreen(yes -> {
                        if (yes) minecraft.stop();
                        else ScreenCompat.open(minecraft, this);
                    }, Component.literal("Close the game to install update " + ver + "?"),
                        Component.literal(
                            "The update installs as the game closes. Open the game again from your launcher.")));
            }
            case "ERROR" -> {
                label = "⚠ Update problem - click to try again";
                kind = FlatButton.Kind.DANGER;
                action = b -> {
                    UpdaterBridge.call("checkAgain");
                    rebuildWidgets();
                };
            }
            // Only "UNSUPPORTED" can reach this branch, because hasUpdateBanner already filtered
            // out every other state.
            default -> {   // UNSUPPORTED
                label = "Update checks unavailable for this copy";
                kind = FlatButton.Kind.NORMAL;
            }
        }
        FlatButton bar = new FlatButton(left(), y, innerWidth(), 20,
            Component.literal(label), action);
        bar.kind(kind);
        // The tooltip text is the status array's third element.
        bar.setTooltip(Ui.tip(st[2]));
        addRenderableWidget(bar);
        // Moves y down by the same 22 that preferredHeight adds for the banner, so the General
        // section starts below the bar.
        return y + 22;
    }

    private static boolean hasKey() {
        String key = AiChatGameSolverClient.CONFIG.apiKey;
        // A null key or one that is only whitespace counts as missing. This decides the subtitle
        // text and its colour.
        return key != null && !key.isBlank();
    }

    @Override
    protected String subtitle() {
        // Capture mode takes priority over the key-status message.
        if (capturingKey) return "Press the key to open this menu.  Esc cancels, Backspace resets to U.";
        return hasKey()
            ? "Ready. Your API key is saved."
            : "Setup needed: open AI provider and add an API key.";
    }

    @Override
    protected int subtitleColor() {
        if (capturingKey) return -10777105;
        return hasKey() ? -9735815 : -2068374;
    }

    @Override
    protected void build() {
        ModConfig cfg = AiChatGameSolverClient.CONFIG;
        final int w = half();

        // ── General ────────────────────────────────────────────────────────────
        int y = section("General", updateBanner(top()));
        addRenderableWidget(Ui.toggle(col(0), y, w, "Solver",
            "Master switch. When off, nothing is detected or typed. You can also bind a "
                + "toggle key in Options > Controls.\n\nDefault: On",
            () -> cfg.masterEnabled, v -> cfg.masterEnabled = v));
        addRenderableWidget(Ui.toggle(col(1), y, w, "Fast mode",
            "Classifies and solves in one AI call and pre-warms the connection, "
                + "roughly halving response time.\n\nDefault: On",
            () -> cfg.fastMode, v -> cfg.fastMode = v));

        y += 22;
        addRenderableWidget(Ui.toggle(col(0), y, w, "Status overlay",
            "Small top-left panel showing what the solver is doing. Turn off to show "
                + "nothing on screen.\n\nDefault: On",
            () -> cfg.hudEnabled, v -> cfg.hudEnabled = v));
        addRenderableWidget(Ui.toggle(col(1), y, w, "Debug messages",
            "Prints every pipeline decision as gray chat text. Only useful while "
                + "diagnosing a problem.\n\nDefault: Off",
            () -> cfg.debugLogging, v -> cfg.debugLogging = v));

        // Update settings only appear when an updater is present.
        if (hasUpdater()) {
            // This row exists only when an updater is present, which matches the 22 that
            // preferredHeight takes away when it is absent.
            y += 22;
            // These two toggles read and write through UpdaterBridge by method name rather than
            // through ModConfig.
            addRenderableWidget(Ui.toggle(col(0), y, w, "Update checks",
                "Checks BuiltByBit for a new version on launch, on every server join "
                    + "and every few hours, and shows a popup.\n\nDefault: On",
                () -> UpdaterBridge.get("isEnabled"),
                v -> UpdaterBridge.set("setEnabled", v)));
            addRenderableWidget(Ui.toggle(col(1), y, w, "Auto-update",
                "Downloads new versions by itself and installs them when you close the "
                    + "game. The old version is kept as a backup.\n\nDefault: Off",
                () -> UpdaterBridge.get("isAutoDownload"),
                v -> UpdaterBridge.set("setAutoDownload", v)));
        }

        // ── Setup ──────────────────────────────────────────────────────────────
        y += 28;
        y = section("Setup", y);
        FlatButton ai = Ui.nav(col(0), y, w, "AI provider", null,
            "Start here: pick a provider (Groq and Google AI Studio have free keys), "
                + "paste your API key and test it.",
            () -> open(new AiSettingsScreen(this)));
        // Checked for the current model once per build, so the warning appears or goes away only
        // when the screen rebuilds.
        if (AiAlert.recentlyRateLimited(cfg.model)) {
            ai.trailing(() -> "⚠ rate limit  ›", () -> -2068374);
            ai.setTooltip(Ui.tip("Your model hit its rate limit. Open this and click Next model, "
                + "or wait a minute."));
        }
        addRenderableWidget(ai);
        addRenderableWidget(Ui.nav(col(1), y, w, "Answers & typing", null,
            "How confident the AI must be, typing delays, and auto-send vs. manual Enter.",
            () -> open(new AnswerSettingsScreen(this))));

        y += 22;
        addRenderableWidget(Ui.nav(col(0), y, w, "Chat filter", null,
            "Which chat lines count as a chat game, plus the keyword list.",
            () -> open(new FilterSettingsScreen(this))));
        addRenderableWidget(Ui.nav(col(1), y, w, "Server context",
            String.valueOf(cfg.serverContexts.size()),
            "Per-server notes and memories that are sent to the AI, so it knows the "
                + "server's theme.",
            () -> open(new ServerContextScreen(this))));

        y += 22;
        addRenderableWidget(Ui.nav(col(0), y, w, "Speed & retries", null,
            "Retry counts, AI timeout, fast mode and instant built-in answers.",
            () -> open(new SpeedScreen(this))));
        addRenderableWidget(Ui.nav(col(1), y, w, "Built-in answers", null,
            "Math, word games, learned answers and your own answers. None of them use the AI.",
            () -> open(new BuiltInScreen(this))));

        // ── Servers & activity ─────────────────────────────────────────────────
        y += 28;
        y = section("Servers & activity", y);
        addRenderableWidget(Ui.nav(col(0), y, w, "Allow list",
            String.valueOf(cfg.serverAllowList.size()),
            "If not empty, the solver only runs on servers whose address contains one "
                + "of these entries.",
            () -> open(new ListEditorScreen(this, "Allow list",
                "Only run on servers whose address contains one of these.", cfg.serverAllowList))));
        addRenderableWidget(Ui.nav(col(1), y, w, "Block list",
            String.valueOf(cfg.serverBlockList.size()),
            "The solver never runs on servers whose address contains one of these entries.",
            () -> open(new ListEditorScreen(this, "Block list",
                "Never run on servers whose address contains one of these.", cfg.serverBlockList))));

        y += 22;
        // Captured once. The trailing lambda below shows this build-time count, not a live one.
        int errors = ErrorLog.errorCount();
        FlatButton log = Ui.nav(col(0), y, w, "Activity log",
            errors > 0 ? errors + " errors" : null,
            "Every AI failure and pipeline event, newest first. If a round was not "
                + "answered, the reason is here.",
            () -> open(new LogScreen(this)));
        // When errors exist, adds a trailing text in a warning colour with the same count.
        if (errors > 0) log.trailing(() -> errors + " errors  ›", () -> -2068374);
        addRenderableWidget(log);
        addRenderableWidget(Ui.nav(col(1), y, w, "Stats & history", null,
            "Totals, solve graphs and every round with its answer and timings.",
            () -> open(new StatsScreen(this))));

        // ── Footer key capture ──────────────────────────────────────────────────
        FlatButton key = new FlatButton(left(), footerY(), 150, 20,
            Component.literal(capturingKey ? "Press a key…" : "Menu key"),
            b -> { capturingKey = !capturingKey; rebuildWidgets(); });
        // While capturing, the button label itself is the prompt, so no key name is shown.
        if (!capturingKey) {
            // The supplier reads cfg.customOpenKeyCode each time it is asked, not once at build
            // time.
            key.trailing(() -> keyDisplayName(cfg.customOpenKeyCode), () -> -10777105);
        }
        key.setTooltip(Ui.tip("Click, then press the key that should open this menu."));
        addRenderableWidget(key);

        addDone();
    }

    private void open(Screen screen) {
        // Leaving for a sub-screen drops an armed capture, so this menu is back in normal mode
        // when the user returns.
        capturingKey = false;
        ScreenCompat.open(minecraft, screen);
    }

    private static String keyDisplayName(int code) {
        // A negative code means the default key. The reset path in keyPressed stores -1 for it.
        if (code < 0) return "U";
        // Falls back to "Key <code>" when the name is blank. Upper-casing uses Locale.ROOT so the
        // label does not depend on the user's locale rules.
        String name = Platform.keyboardType()
            .getOrCreate(code).getDisplayName().getString();
        if (name == null || name.isBlank()) return "Key " + code;
        return name.toUpperCase(Locale.ROOT);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (capturingKey) {
            // Backspace resets to the default key, Escape cancels.
            int keyCode = InputConstants.getKey(event).getValue();
            // Code 42 stores -1 (reset), code 41 leaves the setting unchanged (cancel), and any
            // other code is stored as the new key. All three paths end capture, save the config
            // and rebuild, so a cancel also saves.
            if (keyCode == 42) {
                AiChatGameSolverClient.CONFIG.customOpenKeyCode = -1;          // default U
            } else if (keyCode != 41) {
                AiChatGameSolverClient.CONFIG.customOpenKeyCode = keyCode;
            }
            capturingKey = false;
            ConfigManager.save(AiChatGameSolverClient.CONFIG);
            rebuildWidgets();
            // Returning true consumes the key, so super.keyPressed never sees it; for example, the
            // cancel key does not close the screen.
            return true;
        }
        return super.keyPressed(event);
    }

}
