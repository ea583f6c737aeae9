/*
 * Builds the mod's settings hub: two 200-px columns of toggles and navigation buttons, plus a
 * button that rebinds the key which opens this menu. Toggles write straight into the shared
 * AiChatGameSolverClient.CONFIG object. Navigation buttons open sub-screens with this screen as
 * their parent. The screen keeps one piece of state, capturingKey, and it decides what input does.
 * While it is set, clicking any other widget only cancels the capture, and the next key press is
 * stored as the new menu key. Once a key is taken, the config is saved and the widgets are
 * rebuilt. Closing the screen saves the config and reopens the parent.
 */
package com.lanbenex.aichatgamesolver.ui;

import com.mojang.blaze3d.platform.InputConstants;
import com.lanbenex.aichatgamesolver.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.config.ConfigManager;
import com.lanbenex.aichatgamesolver.hud.ErrorLog;

import java.util.Locale;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Config HUB — the menu the open-key opens. It shows:
 *   • the one required step (API setup) as an obvious recommended entry,
 *   • the master switches a player actually wants at hand,
 *   • category buttons that open the settings behind them.
 */
public final class ConfigScreen extends Screen {

    /**
     * Column width in pixels. Each row puts one widget at cx - W - 8 and one at cx + 8, so the
     * pair is centred with a 16-px gap between them.
     */
    private static final int W = 200;

    /**
     * Screen reopened by onClose, so the hub can be entered from anywhere and returns there.
     */
    private final Screen parent;
    /** True while waiting for the next key press to rebind the menu key. */
    private boolean capturingKey;
    /**
     * Kept as a field so enterKeyCapture and cancelKeyCapture can relabel it in place. Those
     * methods skip the update while it is still null, which is before init has run.
     */
    private Button keyButton;

    /**
     * Second line that the capture methods rewrite, to swap between the idle tip and the capture
     * instructions.
     */
    private StringWidget keyHint;

    public ConfigScreen(Screen parent) {
        super(Component.literal("AI ChatGame Solver — Config"));
        this.parent = parent;
    }

    /**
     * Rebuilt from scratch on every rebuildWidgets call, so each label (key name, error count,
     * setup status) reflects the config at that moment. Rows start at y = 42 and advance 24 px per
     * row.
     */
    @Override
    protected void init() {
        // Header, then a status line showing whether setup is done.
        addRenderableWidget(new StringWidget(0, 12, this.width, 20,
                Component.literal("§6§lAI ChatGame Solver §r§7— config hub"), this.font));

        // A null, empty or whitespace-only key all count as missing, so the red "incomplete"
        // status is shown for any of them.
        boolean hasKey = AiChatGameSolverClient.CONFIG.apiKey != null
                && !AiChatGameSolverClient.CONFIG.apiKey.isBlank();
        String status = hasKey
                ? "§a✓ Setup complete — API key saved."
                : "§c✗ Setup incomplete — open 'AI Provider & API Key' and paste a key.";
        addRenderableWidget(Ui.hint(29, this.width, status, this.font));

        int cx = this.width / 2;
        int left = cx - W - 8, right = cx + 8;
        int y = 42;

        // ==== Master switches ====
        addRenderableWidget(Ui.toggle(left, y, W, "Solver",
                "Master switch for the whole mod. OFF = nothing is detected or typed, even on allowed servers.\n\n§eDefault: ON",
                () -> AiChatGameSolverClient.CONFIG.masterEnabled, v -> {
                    // This guard repeats in every callback. A click during key capture cancels the
                    // capture and leaves the setting alone, so the click is never applied as a
                    // setting change.
                    if (capturingKey) { cancelKeyCapture(); return; }
                    AiChatGameSolverClient.CONFIG.masterEnabled = v;
                }));
        addRenderableWidget(Ui.toggle(right, y, W, "Debug logging",
                "Prints every pipeline decision (Stage A pass/fail, AI JSON, answers) as gray chat text.\n\n§eDefault: OFF\n§7Turn on only while diagnosing a problem. §8(advanced)",
                () -> AiChatGameSolverClient.CONFIG.debugLogging, v -> {
                    if (capturingKey) { cancelKeyCapture(); return; }
                    AiChatGameSolverClient.CONFIG.debugLogging = v;
                }));
        // Advance to the next row. The 24 px spacing is 20 px of widget height plus a 4 px gap.
        y += 24;

        // ==== TOP RECOMMENDATION: API setup — the one required step ====
        addRenderableWidget(Ui.nav(left, y, W, "§a✦ AI Provider & API Key",
                "★ START HERE — pick a provider (Groq and Google AI Studio have free keys), paste your API key, then press Test Connection. §c(required setup)",
                () -> {
                    if (capturingKey) { cancelKeyCapture(); return; }
                    // Passes this screen as the parent, so closing the sub-screen comes back to
                    // the hub.
                    ScreenCompat.open(this.minecraft, new AiSettingsScreen(this));
                }));

        // ==== Detection category ====
        addRenderableWidget(Ui.nav(right, y, W, "§e⚙ Stage A Filter & Keywords",
                "Advanced tuning for which chat lines count as game rounds, plus the keyword list — editing keywords is worthwhile; the sliders rarely need touching.",
                () -> {
                    if (capturingKey) { cancelKeyCapture(); return; }
                    ScreenCompat.open(this.minecraft, new FilterSettingsScreen(this));
                }));
        y += 24;

        // ==== Answering category ====
        addRenderableWidget(Ui.nav(left, y, W, "§d✎ Answers & Auto-Type",
                "How confident the AI must be, human-like typing delays, and auto-send vs manual Enter. The defaults are fine for most servers.",
                () -> {
                    if (capturingKey) { cancelKeyCapture(); return; }
                    ScreenCompat.open(this.minecraft, new AnswerSettingsScreen(this));
                }));
        addRenderableWidget(Ui.toggle(right, y, W, "⚡ Fast mode",
                "Speed: classifies AND solves in ONE AI call and pre-warms the connection — roughly halves the time from chat game to typed answer.\n\n§eDefault: ON\n§7Turn OFF for the classic two-stage pipeline (separate classify step).",
                () -> AiChatGameSolverClient.CONFIG.fastMode, v -> {
                    if (capturingKey) { cancelKeyCapture(); return; }
                    AiChatGameSolverClient.CONFIG.fastMode = v;
                }));
        y += 24;

        // ==== Servers category ====
        addRenderableWidget(Ui.nav(left, y, W, "§b▤ Server Allow List",
                "Advanced: if not empty, the solver only runs on servers whose address contains one of these entries (e.g. play.example.com). §8(advanced)",
                () -> {
                    if (capturingKey) { cancelKeyCapture(); return; }
                    // Hands over the live allow list from the config. The editor changes it in
                    // place, so no copy-back is needed.
                    ScreenCompat.open(this.minecraft, new ListEditorScreen(this, "Allow list (only these servers)", AiChatGameSolverClient.CONFIG.serverAllowList));
                }));
        addRenderableWidget(Ui.nav(right, y, W, "§c▣ Server Block List",
                "Advanced: the solver never runs on servers whose address contains one of these entries. §8(advanced)",
                () -> {
                    if (capturingKey) { cancelKeyCapture(); return; }
                    ScreenCompat.open(this.minecraft, new ListEditorScreen(this, "Block list (never run on)", AiChatGameSolverClient.CONFIG.serverBlockList));
                }));
        y += 24;

        // ==== Logs category ====
        int logErrors = ErrorLog.errorCount();
        // The count is read once at init, so it only updates after a rebuild. With 3 logged errors
        // the label ends in a red "(3)"; with 0, nothing is appended.
        addRenderableWidget(Ui.nav(left, y, W, "§5📜 Error Logs" + (logErrors > 0 ? " §c(" + logErrors + ")" : ""),
                "Every AI failure and pipeline event with a timestamp, newest first.\n\n§7If a chat game ever failed to answer, look here for the reason.",
                () -> {
                    if (capturingKey) { cancelKeyCapture(); return; }
                    ScreenCompat.open(this.minecraft, new LogScreen(this));
                }));
        addRenderableWidget(Ui.nav(right, y, W, "§b📊 Stats & Solve History",
                "All-time totals, daily/weekly/monthly solve graphs, and every round with the AI's answer and per-step timings.\n\n§7Great for seeing exactly where the time goes.",
                () -> {
                    if (capturingKey) { cancelKeyCapture(); return; }
                    ScreenCompat.open(this.minecraft, new StatsScreen(this));
                }));
        y += 24;

        // ==== HUD ====
        addRenderableWidget(Ui.toggle(left, y, W, "HUD overlay",
                "Small top-left overlay showing live solver status (detected / AI working / answering / errors).\n\n§eDefault: ON\n§7Turn OFF for full stealth — nothing appears on screen.",
                () -> AiChatGameSolverClient.CONFIG.hudEnabled, v -> {
                    if (capturingKey) { cancelKeyCapture(); return; }
                    AiChatGameSolverClient.CONFIG.hudEnabled = v;
                }));
        addRenderableWidget(Ui.nav(right, y, W, "§d🧠 Server Context",
                "Per-server notes and memories keyed by IP (e.g. 'Northwind — prison server, rewards are gems'). Injected into every AI prompt for that server so it knows the theme when solving.\n\n§7Also useful when a chat-game question is about the server itself.",
                () -> {
                    if (capturingKey) { cancelKeyCapture(); return; }
                    ScreenCompat.open(this.minecraft, new ServerContextScreen(this));
                }));
        y += 24;

        // ==== Bottom: menu key + done ====
        keyButton = Button.builder(Component.literal(idleKeyLabel()), b -> enterKeyCapture())
                .bounds(cx - 100, y, 200, 20).build();
        // The button is created with the idle label. Clicking it calls enterKeyCapture, which does
        // nothing if a capture is already running, so a second click does not cancel.
        addRenderableWidget(keyButton);
        addRenderableWidget(Ui.nav(cx - 100, y + 26, 200, "Done", null, this::onClose));

        // Clamped to height - 36 so it stays above the footer line at height - 20. Example: the
        // bottom row ends at y = 162, so the hint wants y = 214, but on a 240-px-tall window it
        // sits at 204.
        keyHint = new StringWidget(0, Math.min(y + 52, this.height - 36), this.width, 10,
                Component.literal("§8Want a different key for this menu? Click the keybind above, then press it."),
                this.font);
        addRenderableWidget(keyHint);
        addRenderableWidget(new StringWidget(0, this.height - 20, this.width, 10,
                Component.literal("§8Hover buttons for descriptions. Everything saves when you press Done."),
                this.font));
    }

    /**
     * Label shown when no capture is running. It always reads the current code from the config, so
     * it matches the last saved choice.
     */
    private String idleKeyLabel() {
        return "§b⌨ Open Menu Key: §f" + keyDisplayName(AiChatGameSolverClient.CONFIG.customOpenKeyCode)
                + "§7 — click to change";
    }

    private void enterKeyCapture() {
        // Guards against starting a capture twice and against being called before init has created
        // the button.
        if (capturingKey || keyButton == null) return;
        capturingKey = true;
        keyButton.setMessage(Component.literal("§e§l⌛ PRESS ANY KEY NOW…"));
        if (keyHint != null) keyHint.setMessage(Component.literal(
                "§a➤ Press the key you want for this menu  §7—  ESC = cancel  ·  Backspace = reset to U"));
    }

    /**
     * Puts back the idle label and the idle hint text. The stored key code is not touched.
     */
    private void cancelKeyCapture() {
        capturingKey = false;
        if (keyButton != null) keyButton.setMessage(Component.literal(idleKeyLabel()));
        if (keyHint != null) keyHint.setMessage(Component.literal(
                "§8Want a different key for this menu? Click the keybind above, then press it."));
    }

    /**
     * Turns a GLFW key code into a label. A negative code means "no custom key" and shows the
     * default "U". GLFW returns no name for non-printable keys, so those show as "Key " plus the
     * code. Printable names are upper-cased with Locale.ROOT so the result does not depend on the
     * system locale.
     */
    private static String keyDisplayName(int code) {
        if (code < 0) return "U";
        String name = GLFW.glfwGetKeyName(code, 0);
        if (name == null || name.isBlank()) return "Key " + code;
        return name.toUpperCase(Locale.ROOT);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only while capturing are keys taken here. Otherwise they go to the normal screen
        // handling, so Escape still closes the menu when no capture is running.
        if (capturingKey) {
            int key = InputConstants.getKey(event).getValue();
            // Escape ends the capture and keeps the old binding. It still falls through to the
            // save and rebuild below.
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                capturingKey = false;
            } else if (key == GLFW.GLFW_KEY_BACKSPACE) {
                // -1 is the value keyDisplayName treats as the default key.
                AiChatGameSolverClient.CONFIG.customOpenKeyCode = -1; // back to default U
                capturingKey = false;
            } else {
                AiChatGameSolverClient.CONFIG.customOpenKeyCode = key;
                capturingKey = false;
            }
            // Saved immediately rather than on Done, so a new binding persists even if the screen
            // is left another way. The rebuild then restores the idle labels.
            ConfigManager.save(AiChatGameSolverClient.CONFIG);
            rebuildWidgets();
            // Consuming the event stops the captured key from also triggering its usual action,
            // such as Escape closing the screen.
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Saves the config on every exit, which is what makes all the toggle changes above
        // permanent.
        ConfigManager.save(AiChatGameSolverClient.CONFIG);
        // Returns to the screen this hub was opened from. Without a client instance it falls back
        // to the default close.
        if (this.minecraft != null) ScreenCompat.open(this.minecraft, parent);
        else super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false means the game is not paused while the hub is open.
        return false;
    }
}
