/*
 * Builds the mod's main settings hub: an optional updater banner, general toggles, nav rows to
 * each sub-screen, the server allow and block list editors, and a footer button that captures the
 * key that opens this menu. The updater's state comes from UpdaterBridge.status() as a string
 * array that holds the state, the version and the tooltip text. The layout height, the banner and
 * the update toggles all depend on that state, and method_25393 rebuilds the page when state plus
 * version differ from what updateBanner last stored in builtUpdateState. Key capture is a mode:
 * the footer button sets capturingKey, then method_25404 takes the next key, stores it in the
 * config, saves and rebuilds.
 */
package com.lanbenex.aichatgamesolver.v1_21_11.ui;

import com.lanbenex.aichatgamesolver.v1_21_11.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v1_21_11.compat.Platform;
import com.lanbenex.aichatgamesolver.v1_21_11.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.v1_21_11.compat.UpdaterBridge;
import com.lanbenex.aichatgamesolver.v1_21_11.config.ConfigManager;
import com.lanbenex.aichatgamesolver.v1_21_11.config.ModConfig;
import com.lanbenex.aichatgamesolver.v1_21_11.hud.AiAlert;
import com.lanbenex.aichatgamesolver.v1_21_11.hud.ErrorLog;

import java.util.Locale;

import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_3675;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

public final class ConfigScreen extends ThemedScreen {

    /**
     * While true, the subtitle, its colour and the menu-key button show capture prompts. The next
     * key press is consumed as the new binding, and the update-state rebuild is held back.
     */
    private boolean capturingKey;
    /**
     * State plus version as seen at the last build. The rebuild check compares against this value.
     */
    private String builtUpdateState = "";

    public ConfigScreen(class_437 parent) {
        super("AI ChatGame Solver", parent);
    }

    @Override
    protected int preferredHeight() {
        // A banner adds one 22-high row, and a missing updater removes the 22-high update-toggle
        // row. Example: state "NONE" gives 316 + 0 - 22 = 294; "AVAILABLE" gives 316 + 22 - 0 =
        // 338.
        return 316 + (hasUpdateBanner(UpdaterBridge.status()[0]) ? 22 : 0) - (hasUpdater() ? 0 : 22);
    }

    private static boolean hasUpdater() {
        // Any state other than "NONE" counts as having an updater, including every banner state.
        return !"NONE".equals(UpdaterBridge.status()[0]);
    }

    private static boolean hasUpdateBanner(String state) {
        return switch (state) {
            // Only these five states get a banner row; any other state, such as "NONE", adds no
            // row.
            case "AVAILABLE", "DOWNLOADING", "READY", "ERROR", "UNSUPPORTED" -> true;
            default -> false;
        };
    }

    @Override
    public void method_25393() {
        super.method_25393();
        String[] st = UpdaterBridge.status();
        // Joining state and version means a change in either one triggers a rebuild. For example,
        // "AVAILABLE" turning into "DOWNLOADING" for the same version does, and so does a newer
        // version in the same state. The check is skipped while a key is being captured.
        if (!capturingKey && !(st[0] + st[1]).equals(builtUpdateState)) {
            method_41843();
        }
    }

    /** Shows an update banner whose button reacts to the current status. Returns the new row y. */
    private int updateBanner(int y) {
        String[] st = UpdaterBridge.status();
        // Stored before the early return, so the comparison in method_25393 has a baseline even
        // when no banner is shown.
        builtUpdateState = st[0] + st[1];
        if (!hasUpdateBanner(st[0])) return y;
        String ver = st[1];
        // A no-op default. The DOWNLOADING state and the default branch keep it, so clicking those
        // banners does nothing.
        class_4185.class_4241 action = b -> {
        };
        FlatButton.Kind kind = FlatButton.Kind.PRIMARY;
        String label;
        switch (st[0]) {
            case "AVAILABLE" -> {
                label = "\u26a0 Update " + ver + " is available - click to download";
                action = b -> {
                    UpdaterBridge.call("downloadNow");
                    // Rebuilds right away so the banner reflects whatever state the download call
                    // left.
                    method_41843();
                };
            }
            case "DOWNLOADING" -> label = "Downloading update " + ver + "\u2026";
            case "READY" -> {
                label = "\u2714 Update " + ver + " downloaded - click to close the game and install";
                // Opens a confirmation screen: yes runs method_1592 on the client, and no reopens
                // this screen.
                action = b -> ScreenCompat.open(field_22787, new class_410(yes -> {
                    if (yes) field_22787.method_1592();
                    else ScreenCompat.open(field_22787, this);
                }, class_2561.method_43470("Close the game to install update " + ver + "?"),
                        class_2561.method_43470("The update installs as the game closes. Open the game again from your launcher.")));
            }
            case "ERROR" -> {
                label = "\u26a0 Update problem - click to try again";
                kind = FlatButton.Kind.DANGER;
                action = b -> {
                    UpdaterBridge.call("checkAgain");
                    method_41843();
                };
            }
            // Given the hasUpdateBanner check above, only "UNSUPPORTED" can reach this branch.
            default -> {
                label = "Update checks unavailable for this copy";
                kind = FlatButton.Kind.NORMAL;
            }
        }
        FlatButton banner = new FlatButton(left(), y, innerWidth(), 20, class_2561.method_43470(label), action);
        banner.kind(kind);
        // st[2] supplies the hover text for every banner state.
        banner.method_47400(Ui.tip(st[2]));
        method_37063(banner);
        return y + 22;
    }

    private static boolean hasKey() {
        String key = AiChatGameSolverClient.CONFIG.apiKey;
        // A null or whitespace-only key counts as missing, and that choice drives both the
        // subtitle text and its colour.
        return key != null && !key.isBlank();
    }

    @Override
    protected String subtitle() {
        if (capturingKey) return "Press the key to open this menu.  Esc cancels, Backspace resets to U.";
        return hasKey() ? "Ready. Your API key is saved." : "Setup needed: open AI provider and add an API key.";
    }

    @Override
    protected int subtitleColor() {
        if (capturingKey) return -10777105;
        return hasKey() ? -9735815 : -2068374;
    }

    @Override
    protected void build() {
        ModConfig cfg = AiChatGameSolverClient.CONFIG;
        int w = half();
        // Any banner sits above the General heading, so the section starts at the y that
        // updateBanner returns: top(), or top() + 22.
        int y = section("General", updateBanner(top()));
        method_37063(Ui.toggle(col(0), y, w, "Solver",
                "Master switch. When off, nothing is detected or typed. You can also bind a toggle key "
                        + "in Options > Controls.\n\nDefault: On",
                () -> cfg.masterEnabled, value -> cfg.masterEnabled = value));
        method_37063(Ui.toggle(col(1), y, w, "Fast mode",
                "Classifies and solves in one AI call and pre-warms the connection, roughly halving "
                        + "response time.\n\nDefault: On",
                () -> cfg.fastMode, value -> cfg.fastMode = value));
        y += 22;

        method_37063(Ui.toggle(col(0), y, w, "Status overlay",
                "Small top-left panel showing what the solver is doing. Turn off to show nothing on "
                        + "screen.\n\nDefault: On",
                () -> cfg.hudEnabled, value -> cfg.hudEnabled = value));
        method_37063(Ui.toggle(col(1), y, w, "Debug messages",
                "Prints every pipeline decision as gray chat text. Only useful while diagnosing a "
                        + "problem.\n\nDefault: Off",
                () -> cfg.debugLogging, value -> cfg.debugLogging = value));
        // This row appears only when there is an updater, which matches the 22 that
        // preferredHeight subtracts when there is none. Both toggles go through UpdaterBridge by
        // method name instead of through ModConfig.
        if (hasUpdater()) {
            y += 22;
            method_37063(Ui.toggle(col(0), y, w, "Update checks",
                    "Checks BuiltByBit for a new version on launch, on every server join and every few "
                            + "hours, and shows a popup.\n\nDefault: On",
                    () -> UpdaterBridge.get("isEnabled"), value -> UpdaterBridge.set("setEnabled", value)));
            method_37063(Ui.toggle(col(1), y, w, "Auto-update",
                    "Downloads new versions by itself and installs them when you close the game. The "
                            + "old version is kept as a backup.\n\nDefault: Off",
                    () -> UpdaterBridge.get("isAutoDownload"), value -> UpdaterBridge.set("setAutoDownload", value)));
        }
        y += 28;

        y = section("Setup", y);
        // Kept in a local so the rate-limit trailing text and tooltip can be attached before the
        // button is added.
        FlatButton ai = Ui.nav(col(0), y, w, "AI provider", null,
                "Start here: pick a provider (Groq and Google AI Studio have free keys), paste your API "
                        + "key and test it.",
                () -> open(new AiSettingsScreen(this)));
        // Checked once per build against the configured model, so the warning stays as it is until
        // the page is rebuilt.
        if (AiAlert.recentlyRateLimited(cfg.model)) {
            ai.trailing(() -> "\u26a0 rate limit  \u203a", () -> -2068374);
            ai.method_47400(Ui.tip("Your model hit its rate limit. Open this and click Next model, or wait a minute."));
        }
        method_37063(ai);
        method_37063(Ui.nav(col(1), y, w, "Answers & typing", null,
                "How confident the AI must be, typing delays, and auto-send vs. manual Enter.",
                () -> open(new AnswerSettingsScreen(this))));
        y += 22;
        method_37063(Ui.nav(col(0), y, w, "Chat filter", null,
                "Which chat lines count as a chat game, plus the keyword list.",
                () -> open(new FilterSettingsScreen(this))));
        method_37063(Ui.nav(col(1), y, w, "Server context", String.valueOf(cfg.serverContexts.size()),
                "Per-server notes and memories that are sent to the AI, so it knows the server's theme.",
                () -> open(new ServerContextScreen(this))));
        y += 22;
        method_37063(Ui.nav(col(0), y, w, "Speed & retries", null,
                "Retry counts, AI timeout, fast mode and instant built-in answers.",
                () -> open(new SpeedScreen(this))));
        method_37063(Ui.nav(col(1), y, w, "Built-in answers", null,
                "Math, word games, learned answers and your own answers. None of them use the AI.",
                () -> open(new BuiltInScreen(this))));
        y += 28;

        y = section("Servers & activity", y);
        method_37063(Ui.nav(col(0), y, w, "Allow list", String.valueOf(cfg.serverAllowList.size()),
                "If not empty, the solver only runs on servers whose address contains one of these "
                        + "entries.",
                () -> open(new ListEditorScreen(this, "Allow list",
                        "Only run on servers whose address contains one of these.",
                        cfg.serverAllowList))));
        method_37063(Ui.nav(col(1), y, w, "Block list", String.valueOf(cfg.serverBlockList.size()),
                "The solver never runs on servers whose address contains one of these entries.",
                () -> open(new ListEditorScreen(this, "Block list",
                        "Never run on servers whose address contains one of these.",
                        cfg.serverBlockList))));
        y += 22;
        // Counted once per build. The trailing lambda captures this number, so it stays fixed
        // until the next build.
        int errors = ErrorLog.errorCount();
        FlatButton log = Ui.nav(col(0), y, w, "Activity log", errors > 0 ? errors + " errors" : null,
                "Every AI failure and pipeline event, newest first. If a round was not answered, the "
                        + "reason is here.",
                () -> open(new LogScreen(this)));
        if (errors > 0) log.trailing(() -> errors + " errors  \u203a", () -> -2068374);
        method_37063(log);
        method_37063(Ui.nav(col(1), y, w, "Stats & history", null,
                "Totals, solve graphs and every round with its answer and timings.",
                () -> open(new StatsScreen(this))));

        // Sits at the left of the footer row. Each click toggles capture mode and rebuilds, which
        // swaps the label and hides or shows the trailing key name.
        FlatButton key = new FlatButton(left(), footerY(), 150, 20,
                class_2561.method_43470(capturingKey ? "Press a key\u2026" : "Menu key"),
                b -> {
                    capturingKey = !capturingKey;
                    method_41843();
                });
        // Shows the current binding; for example, a stored -1 shows "U".
        if (!capturingKey) key.trailing(() -> keyDisplayName(cfg.customOpenKeyCode), () -> -10777105);
        key.method_47400(Ui.tip("Click, then press the key that should open this menu."));
        method_37063(key);
        addDone();
    }

    private void open(class_437 screen) {
        // Ends capture before leaving, so coming back to this screen never finds a capture still
        // pending.
        capturingKey = false;
        ScreenCompat.open(field_22787, screen);
    }

    private static String keyDisplayName(int code) {
        // A negative code means no custom key, shown as "U" to match the Backspace reset to -1.
        if (code < 0) return "U";
        String name = Platform.keyboardType().method_1447(code).method_27445().getString();
        // Falls back to "Key " plus the number when the keyboard gives no name, e.g. "Key 290".
        if (name == null || name.isBlank()) return "Key " + code;
        return name.toUpperCase(Locale.ROOT);
    }

    @Override
    public boolean method_25404(class_11908 event) {
        if (capturingKey) {
            int key = class_3675.method_15985(event).method_1444();
            if (key == GLFW.GLFW_KEY_BACKSPACE) AiChatGameSolverClient.CONFIG.customOpenKeyCode = -1;
            else if (key != GLFW.GLFW_KEY_ESCAPE) AiChatGameSolverClient.CONFIG.customOpenKeyCode = key;
            capturingKey = false;
            ConfigManager.save(AiChatGameSolverClient.CONFIG);
            method_41843();
            // Returns true without calling super, so the captured key, Escape included, is not
            // passed on to the base screen.
            return true;
        }
        return super.method_25404(event);
    }
}
