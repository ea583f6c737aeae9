/*
 * Main settings page. build() stacks an optional updater banner, the general toggles and two
 * columns of navigation buttons to the other settings pages, then a footer button for rebinding
 * the menu key. Updater state comes from UpdaterBridge.status(), an array read as state, version
 * and tooltip text. updateBanner records the state and version it drew in builtUpdateState, and
 * tick() rebuilds the widgets whenever that pair changes. Key capture is a mode held in
 * capturingKey: the footer button turns it on, keyPressed stores or resets the key and saves the
 * config, and the subtitle, its colour and the footer label all follow the flag.
 */
package com.lanbenex.aichatgamesolver.v26_1.ui;

import com.mojang.blaze3d.platform.InputConstants;
import com.lanbenex.aichatgamesolver.v26_1.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v26_1.compat.Platform;
import com.lanbenex.aichatgamesolver.v26_1.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.v26_1.compat.UpdaterBridge;
import com.lanbenex.aichatgamesolver.v26_1.config.ConfigManager;
import com.lanbenex.aichatgamesolver.v26_1.config.ModConfig;
import com.lanbenex.aichatgamesolver.v26_1.hud.AiAlert;
import com.lanbenex.aichatgamesolver.v26_1.hud.ErrorLog;

import java.util.Locale;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Main settings screen: general toggles and links to every settings page.
 */
public final class ConfigScreen extends ThemedScreen {

    /**
     * While true, the next key press is taken as the new menu key instead of being handled
     * normally, and tick() holds off its update-driven rebuild.
     */
    private boolean capturingKey;

    public ConfigScreen(Screen parent) {
        super("AI ChatGame Solver", parent);
    }

    /**
     * The update-state fingerprint the current banner was built from, so {@link #tick} can rebuild the
     * screen when it changes (checking → available → downloading → ready).
     */
    private String builtUpdateState = "";

    // Grows by one row for the update banner and shrinks by one row when there is no updater.
    @Override
    protected int preferredHeight() {
        // The base height is 316. A visible banner adds 22, giving 338 with an AVAILABLE update. A
        // "NONE" state hides the update toggle row, and hasUpdateBanner("NONE") is false, so the
        // page shrinks to 294.
        return 316 + (hasUpdateBanner(UpdaterBridge.status()[0]) ? 22 : 0)
                + (hasUpdater() ? 0 : -22);
    }

    /**
     * "NONE" in the state slot means there is no updater at all. Any other state, banner or not,
     * still shows the update toggles.
     */
    private static boolean hasUpdater() {
        return !"NONE".equals(UpdaterBridge.status()[0]);
    }

    /**
     * Exactly these five states draw a banner. Any other state leaves the page starting at top()
     * with no extra row.
     */
    private static boolean hasUpdateBanner(String state) {
        return switch (state) {
            case "AVAILABLE", "DOWNLOADING", "READY", "ERROR", "UNSUPPORTED" -> true;
            default -> false;
        };
    }

    /**
     * Runs every client tick, so the comparison below must stay cheap; it is only a string
     * concatenation against the stored fingerprint.
     */
    @Override
    public void tick() {
        super.tick();
        // Rebuild once the background check/download reports a new state, so the banner and the
        // update toggles appear (or the ready button shows) without leaving and reopening the screen.
        String[] st = UpdaterBridge.status();
        // While a key is being captured the rebuild is skipped. The fingerprint still differs
        // afterwards, so the new state is picked up on the first tick after capture ends.
        if (!capturingKey && !(st[0] + st[1]).equals(builtUpdateState)) {
            rebuildWidgets();
        }
    }

    /**
     * Renders the updater banner (when there is an update, a download in progress, a problem, or the
     * updater is unsupported) and returns the y where content should start.
     */
    private int updateBanner(int y) {
        // The fingerprint is stored even when no banner is drawn, so a state that needs no banner
        // does not trigger a rebuild on every tick.
        String[] st = UpdaterBridge.status();
        builtUpdateState = st[0] + st[1];
        if (!hasUpdateBanner(st[0])) {
            return y;
        }
        // The version string from the second slot is spliced into the labels below, such as
        // "Downloading update " plus the version.
        String ver = st[1];
        // A real action: run it, then rebuild the widgets so the label and handler reflect the new state
        // (e.g. AVAILABLE -> DOWNLOADING).
        Button.OnPress action = b -> {};
        // These defaults hold for DOWNLOADING, which gets a primary-coloured bar whose click does
        // nothing while the download runs.
        FlatButton.Kind kind = FlatButton.Kind.PRIMARY;
        // The switch yields the label and, as a side effect, may replace the action and kind.
        // Because hasUpdateBanner already filtered the states, the default branch is reached only
        // for UNSUPPORTED.
        String label = switch (st[0]) {
            case "AVAILABLE" -> {
                action = b -> {
                    UpdaterBridge.call("downloadNow");
                    rebuildWidgets();
                };
                yield "⚠ Update " + ver + " is available - click to download";
            }
            case "DOWNLOADING" -> "Downloading update " + ver + "…";
            case "READY" -> {
                // Clicking opens a confirmation screen instead of quitting directly. The callback
                // receives the player's yes or no answer.
                action = b -> ScreenCompat.open(minecraft, new ConfirmScreen(yes -> {
                    if (yes) {
                        minecraft.stop();
                    } else {
                        // On "no" this same screen instance is reopened, so its parent and fields
                        // are kept.
                        ScreenCompat.open(minecraft, this);
                    }
                }, Component.literal("Close the game to install update " + ver + "?"),
                        Component.literal("The update installs as the game closes. "
                                + "Open the game again from your launcher.")));
                yield "✔ Update " + ver + " downloaded - click to close the game and install";
            }
            case "ERROR" -> {
                kind = FlatButton.Kind.DANGER;
                action = b -> {
                    UpdaterBridge.call("checkAgain");
                    rebuildWidgets();
                };
                yield "⚠ Update problem - click to try again";
            }
            // UNSUPPORTED keeps the no-op action, so the bar only informs and is drawn in the
            // neutral style.
            default -> {
                kind = FlatButton.Kind.NORMAL;
                yield "Update checks unavailable for this copy";
            }
        };
        // The bar spans the full inner width, unlike the half-width toggles, and is 20 pixels
        // tall.
        FlatButton bar = new FlatButton(left(), y, innerWidth(), 20, Component.literal(label), action);
        bar.kind(kind);
        // The third status slot supplies the hover text for every banner state.
        bar.setTooltip(Ui.tip(st[2]));
        addRenderableWidget(bar);
        // The banner takes one 22 pixel row, matching the amount preferredHeight() adds for it.
        return y + 22;
    }

    private static boolean hasKey() {
        String key = AiChatGameSolverClient.CONFIG.apiKey;
        // A null key and a key of only spaces both count as missing, so the subtitle asks for
        // setup.
        return key != null && !key.isBlank();
    }

    @Override
    protected String subtitle() {
        // Capture mode overrides the normal status text. It also tells the player that Backspace
        // resets the key to U, which keyDisplayName shows for a negative code.
        if (capturingKey) {
            return "Press the key to open this menu.  Esc cancels, Backspace resets to U.";
        }
        return hasKey()
                ? "Ready. Your API key is saved."
                : "Setup needed: open AI provider and add an API key.";
    }

    @Override
    protected int subtitleColor() {
        if (capturingKey) {
            return -10777105;
        }
        // The colour depends on whether a key is saved, so it always agrees with subtitle().
        return hasKey() ? -9735815 : -2068374;
    }

    @Override
    protected void build() {
        ModConfig cfg = AiChatGameSolverClient.CONFIG;
        int w = half();

        // The banner is placed first, and the General heading begins wherever it ends: at top()
        // with no banner, or 22 pixels lower with one.
        int y = section("General", updateBanner(top()));

        // Row 1: the everyday toggles.
        addRenderableWidget(Ui.toggle(col(0), y, w, "Solver",
                "Master switch. When off, nothing is detected or typed. You can also bind a toggle "
                        + "key in Options > Controls.\n\nDefault: On",
                () -> cfg.masterEnabled, v -> cfg.masterEnabled = v));
        addRenderableWidget(Ui.toggle(col(1), y, w, "Fast mode",
                "Classifies and solves in one AI call and pre-warms the connection, roughly halving "
                        + "response time.\n\nDefault: On",
                () -> cfg.fastMode, v -> cfg.fastMode = v));

        // Row 2: display and diagnostics.
        y += 22;
        addRenderableWidget(Ui.toggle(col(0), y, w, "Status overlay",
                "Small top-left panel showing what the solver is doing. Turn off to show nothing on screen."
                        + "\n\nDefault: On",
                () -> cfg.hudEnabled, v -> cfg.hudEnabled = v));
        addRenderableWidget(Ui.toggle(col(1), y, w, "Debug messages",
                "Prints every pipeline decision as gray chat text. Only useful while diagnosing a problem."
                        + "\n\nDefault: Off",
                () -> cfg.debugLogging, v -> cfg.debugLogging = v));

        // Row 3: updates (only rendered when the updater is present).
        if (hasUpdater()) {
            // This row exists only with an updater present, which is why preferredHeight() removes
            // 22 pixels otherwise.
            y += 22;
            // These toggles read and write through UpdaterBridge by method name rather than
            // through ModConfig fields.
            addRenderableWidget(Ui.toggle(col(0), y, w, "Update checks",
                    "Checks BuiltByBit for a new version on launch, on every server join and every few "
                            + "hours, and shows a popup.\n\nDefault: On",
                    () -> UpdaterBridge.get("isEnabled"), v -> UpdaterBridge.set("setEnabled", v)));
            addRenderableWidget(Ui.toggle(col(1), y, w, "Auto-update",
                    "Downloads new versions by itself and installs them when you close the game. The old "
                            + "version is kept as a backup.\n\nDefault: Off",
                    () -> UpdaterBridge.get("isAutoDownload"), v -> UpdaterBridge.set("setAutoDownload", v)));
        }

        y += 28;
        y = section("Setup", y);
        // The trailing text is null here, so this nav button shows no count unless the rate-limit
        // warning below replaces it.
        FlatButton ai = Ui.nav(col(0), y, w, "AI provider", null,
                "Start here: pick a provider (Groq and Google AI Studio have free keys), paste your API "
                        + "key and test it.",
                () -> open(new AiSettingsScreen(this)));
        // Warn on this row while the selected model is rate-limited.
        if (AiAlert.recentlyRateLimited(cfg.model)) {
            // Both the text and the colour are suppliers, so they are read every time the button
            // is drawn.
            ai.trailing(() -> "⚠ rate limit  ›", () -> -2068374);
            ai.setTooltip(Ui.tip("Your model hit its rate limit. Open this and click Next model, or wait a minute."));
        }
        addRenderableWidget(ai);
        addRenderableWidget(Ui.nav(col(1), y, w, "Answers & typing", null,
                "How confident the AI must be, typing delays, and auto-send vs. manual Enter.",
                () -> open(new AnswerSettingsScreen(this))));

        y += 22;
        addRenderableWidget(Ui.nav(col(0), y, w, "Chat filter", null,
                "Which chat lines count as a chat game, plus the keyword list.",
                () -> open(new FilterSettingsScreen(this))));
        // The count shown is the number of entries in serverContexts when the page was built.
        addRenderableWidget(Ui.nav(col(1), y, w, "Server context",
                String.valueOf(cfg.serverContexts.size()),
                "Per-server notes and memories that are sent to the AI, so it knows the server's theme.",
                () -> open(new ServerContextScreen(this))));

        y += 22;
        addRenderableWidget(Ui.nav(col(0), y, w, "Speed & retries", null,
                "Retry counts, AI timeout, fast mode and instant built-in answers.",
                () -> open(new SpeedScreen(this))));
        addRenderableWidget(Ui.nav(col(1), y, w, "Built-in answers", null,
                "Math, word games, learned answers and your own answers. None of them use the AI.",
                () -> open(new BuiltInScreen(this))));

        y += 28;
        y = section("Servers & activity", y);
        // Both list editors receive the config's own lists, and the count beside each is read when
        // this page is built.
        addRenderableWidget(Ui.nav(col(0), y, w, "Allow list",
                String.valueOf(cfg.serverAllowList.size()),
                "If not empty, the solver only runs on servers whose address contains one of these entries.",
                () -> open(new ListEditorScreen(this, "Allow list",
                        "Only run on servers whose address contains one of these.", cfg.serverAllowList))));
        addRenderableWidget(Ui.nav(col(1), y, w, "Block list",
                String.valueOf(cfg.serverBlockList.size()),
                "The solver never runs on servers whose address contains one of these entries.",
                () -> open(new ListEditorScreen(this, "Block list",
                        "Never run on servers whose address contains one of these.", cfg.serverBlockList))));

        y += 22;
        // The error count is taken once per build. The lambda below captures this value, so it
        // does not track new errors until the next rebuild.
        int errors = ErrorLog.errorCount();
        FlatButton log = Ui.nav(col(0), y, w, "Activity log", errors > 0 ? errors + " errors" : null,
                "Every AI failure and pipeline event, newest first. If a round was not answered, the "
                        + "reason is here.",
                () -> open(new LogScreen(this)));
        // With no errors, the button keeps the null trailing text passed to Ui.nav and shows no
        // count.
        if (errors > 0) {
            log.trailing(() -> errors + " errors  ›", () -> -2068374);
        }
        addRenderableWidget(log);
        addRenderableWidget(Ui.nav(col(1), y, w, "Stats & history", null,
                "Totals, solve graphs and every round with its answer and timings.",
                () -> open(new StatsScreen(this))));

        // The footer button is 150 pixels wide and sits at left() on the footer row, separate from
        // the two content columns.
        FlatButton key = new FlatButton(left(), footerY(), 150, 20,
                Component.literal(capturingKey ? "Press a key…" : "Menu key"), b -> {
                    // Clicking toggles capture, so a second click cancels it. The rebuild swaps
                    // the label and the subtitle at once.
                    capturingKey = !capturingKey;
                    rebuildWidgets();
                });
        // In capture mode the current key name is left off, so the label reads only "Press a
        // key…".
        if (!capturingKey) {
            key.trailing(() -> keyDisplayName(cfg.customOpenKeyCode), () -> -10777105);
        }
        key.setTooltip(Ui.tip("Click, then press the key that should open this menu."));
        addRenderableWidget(key);
        addDone();
    }

    private void open(net.minecraft.client.gui.screens.Screen screen) {
        // Leaving for a subpage always ends capture, so coming back via this instance does not
        // still wait for a key.
        capturingKey = false;
        ScreenCompat.open(minecraft, screen);
    }

    private static String keyDisplayName(int code) {
        // A negative code, such as the -1 stored by Backspace, is shown as "U".
        if (code < 0) {
            return "U";
        }
        // The name comes from the platform's keyboard key type, built from the stored code.
        String name = Platform.keyboardType()
                .getOrCreate(code).getDisplayName().getString();
        // A missing or blank name falls back to the raw code, for example "Key 65".
        if (name == null || name.isBlank()) {
            return "Key " + code;
        }
        // Locale.ROOT keeps the upper-casing the same regardless of the system language, so "a"
        // always becomes "A".
        return name.toUpperCase(Locale.ROOT);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // In capture mode every key is consumed here, so Escape cancels capture instead of closing
        // the screen.
        if (capturingKey) {
            int key = InputConstants.getKey(event).getValue();
            // Backspace stores -1, which keyDisplayName renders as the U key.
            if (key == InputConstants.KEY_BACKSPACE) {
                AiChatGameSolverClient.CONFIG.customOpenKeyCode = -1;
            } else if (key != InputConstants.KEY_ESCAPE) {
                AiChatGameSolverClient.CONFIG.customOpenKeyCode = key;
            }
            capturingKey = false;
            // Saving right away persists the binding even if the screen is then closed some other
            // way.
            ConfigManager.save(AiChatGameSolverClient.CONFIG);
            rebuildWidgets();
            // Returning true stops the key from reaching super.keyPressed and the normal screen
            // handling.
            return true;
        }
        // Outside capture mode keys behave as on any other themed screen.
        return super.keyPressed(event);
    }
}
