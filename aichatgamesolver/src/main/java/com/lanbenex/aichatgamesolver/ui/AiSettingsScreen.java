/*
 * Edits the shared client config's provider, base URL, model and API key in place, and checks them
 * with a one-message test request. init lays out fixed-position widgets and sizes the status
 * panel, and buildStatusWidgets draws the current slice of statusLines. Every change to the status
 * text or the scroll position goes through rebuildWidgets, which clears the screen and runs init
 * again. testConnection commits the typed values, runs the request off the game thread and posts
 * the outcome back with minecraft.execute. On failure, setFailure turns the error into wrapped
 * lines plus a hint from diagnose, and may arm a one-click model fix. onClose commits the fields
 * again and saves the config before returning to the parent.
 */
package com.lanbenex.aichatgamesolver.ui;

import com.lanbenex.aichatgamesolver.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.ai.AiMessage;
import com.lanbenex.aichatgamesolver.ai.AiProviders;
import com.lanbenex.aichatgamesolver.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.config.ConfigManager;
import com.lanbenex.aichatgamesolver.config.ModConfig;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Streamlined AI connection settings for total beginners: provider, API key, model and a
 * Test Connection button.
 */
public final class AiSettingsScreen extends Screen {

    /**
     * Width of every row; rows are centred by starting at width / 2 - W / 2.
     */
    private static final int W = 300;
    /**
     * Cycle order for the provider button. A provider id missing from this list gives indexOf -1,
     * so the next click lands on the first entry.
     */
    private static final java.util.List<String> PROVIDERS =
            List.of("OPENAI", "ANTHROPIC", "GROQ", "GOOGLE_AI_STUDIO", "CUSTOM_OPENAI_COMPATIBLE");

    private final Screen parent;
    private EditBox baseUrlField;
    private EditBox modelField;
    private EditBox keyField;
    private Button providerButton;
    private Button testButton;
    /**
     * Lines shown in the status panel. They are always replaced as a whole rather than edited in
     * place.
     */
    private List<String> statusLines = List.of();
    /**
     * Model offered by the Fix button, or null when no fix is armed. It is cleared at the start of
     * every test and re-armed only by setFailure.
     */
    private String fixModel;
    /**
     * Index of the first status line shown in the panel.
     */
    private int statusScroll;
    /**
     * Status panel bounds, set in init and reused for wheel hit-testing and for placing the Fix
     * button.
     */
    private int panelX, panelY, panelW, panelH;
    private boolean showKey;

    /** @param parent the screen to return to. */
    public AiSettingsScreen(Screen parent) {
        super(Component.literal("AI Provider"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Responders below write straight into this shared config object; nothing reaches disk
        // until onClose calls save.
        ModConfig cfg = AiChatGameSolverClient.CONFIG;
        int x = width / 2 - W / 2;
        // Colour prefix used only for the first label; cycleProvider relabels the button through
        // providerLabel.
        final String accent = providerAccent(cfg.provider);
        addRenderableWidget(new StringWidget(0, 10, width, 14,
                Component.literal("§6§lAI Provider §r§7— connect your AI key"), font));

        // --- provider -------------------------------------------------------------------
        addRenderableWidget(new StringWidget(x, 30, W, 10,
                Component.literal("§e● Step 1 §7— Provider  §8(§aGROQ§8 / §bGOOGLE_AI_STUDIO§8 are free)"), font));
        providerButton = Button.builder(Component.literal(accent + "◆ Provider: " + cfg.provider),
                b -> cycleProvider()).bounds(x, 42, W, 20).build();
        addRenderableWidget(providerButton);

        // --- base url ---------------------------------------------------------------------
        addRenderableWidget(new StringWidget(x, 66, W, 10,
                Component.literal("§7Base URL §8— leave as-is unless using a custom endpoint"), font));
        baseUrlField = new EditBox(font, x, 77, W, 18, Component.literal("Base URL"));
        baseUrlField.setMaxLength(256);
        // Edits to this field reach the config only through commitBaseUrl, never on each
        // keystroke.
        baseUrlField.setValue(cfg.effectiveBaseUrl());
        addRenderableWidget(baseUrlField);

        // --- model --------------------------------------------------------------------------
        addRenderableWidget(new StringWidget(x, 99, W, 10,
                Component.literal("§e● Step 2 §7— Model §8(e.g. gpt-4o-mini; cheap default)"), font));
        modelField = new EditBox(font, x, 110, W - 100, 18, Component.literal("Model"));
        modelField.setMaxLength(128);
        modelField.setValue(cfg.model);
        // Stores the raw text, including surrounding spaces, so code that compares model names
        // strips it first.
        modelField.setResponder(s -> cfg.model = s);
        addRenderableWidget(modelField);
        // Rotates through the provider's suggested models.
        addRenderableWidget(Button.builder(Component.literal("§b◆ Next model"), b -> cycleModel())
                .bounds(x + W - 96, 110, 96, 18).build());

        // --- api key ----------------------------------------------------------------------
        addRenderableWidget(new StringWidget(x, 132, W, 10,
                Component.literal("§e● Step 3 §7— API Key: click the box, then §fCtrl+V§7 to paste"), font));
        keyField = new EditBox(font, x, 143, W - 74, 18, Component.literal("API key"));
        keyField.setMaxLength(256);
        keyField.setValue(cfg.apiKey);
        // Stripped on every edit, so whitespace carried in by a paste never reaches the stored
        // key.
        keyField.setResponder(s -> cfg.apiKey = s.strip());
        addRenderableWidget(keyField);
        addRenderableWidget(Button.builder(Component.literal("§aPaste"), b -> pasteKey())
                .bounds(x + W - 70, 143, 70, 18).build());

        addRenderableWidget(new StringWidget(x, 165, W, 10,
                Component.literal("§7Free keys: §aconsole.groq.com§7 / §baistudio.google.com"), font));

        // --- test ---------------------------------------------------------------------------
        testButton = Button.builder(Component.literal("§a✓ Test Connection"), b -> testConnection())
                .bounds(x, 178, W, 20).build();
        addRenderableWidget(testButton);

        // --- result + navigation ------------------------------------------------------------
        addRenderableWidget(Ui.nav(x, 202, W, "§eDone", this::onClose));

        // The status area takes the remaining screen height (capped); anything taller
        // scrolls with the mouse wheel over it.
        panelX = x;
        panelW = W;
        panelY = 228;
        // Uses the height left below y = 228 minus an 8 margin, with a floor of 34 and a cap of
        // 96. For example, a screen height of 300 gives 64, and 400 gives 164, capped to 96.
        panelH = Math.max(34, height - panelY - 8);
        if (panelH > 96) {
            panelH = 96;
        }
        buildStatusWidgets();
    }

    /** (Re)builds the status box, the visible lines and the fix button from current state. */
    private void buildStatusWidgets() {
        // Each line is 10 high, with 6 of padding in total. A 96-high panel fits (96 - 6) / 10 = 9
        // lines, and the 34 floor gives 2.
        int maxVisible = Math.max(2, (panelH - 6) / 10);
        // Keeps the last page full. With 12 lines and 9 visible, the scroll is clamped to 3; with
        // fewer lines than fit, it becomes 0.
        if (statusScroll > statusLines.size() - maxVisible) {
            statusScroll = Math.max(0, statusLines.size() - maxVisible);
        }
        java.util.List<String> visible = statusLines.subList(statusScroll,
                Math.min(statusLines.size(), statusScroll + maxVisible));

        // A read-only, empty edit box that only serves as a framed background for the text widgets
        // added over it.
        EditBox backdrop = new EditBox(font, panelX, panelY, panelW, panelH, Component.empty());
        backdrop.setEditable(false);
        backdrop.setValue("");
        addRenderableWidget(backdrop);
        int y = panelY + 3;
        for (String line : visible) {
            addRenderableWidget(new StringWidget(panelX + 2, y, panelW - 4, 10, Component.literal(line), font));
            y += 10;
        }
        // With no status yet, a hint is placed on the first row instead.
        if (statusLines.isEmpty()) {
            addRenderableWidget(new StringWidget(panelX + 2, y, panelW - 4, 10,
                    Component.literal("§8Press Test Connection — the full result appears here"), font));
        }
        // The Fix button sits just under the panel and appears only while the view is scrolled to
        // the top.
        if (fixModel != null && statusScroll == 0) {
            addRenderableWidget(Button.builder(
                    Component.literal("§a✦ Fix: use " + fixModel + " §r§7& retest"),
                    b -> applyFix()).bounds(panelX, panelY + panelH + 2, panelW, 18).build());
        }
    }

    /** Rebuilds the whole screen so the status widgets reflect new lines/scroll. */
    private void refreshStatus() {
        // Every new result starts at its first line. rebuildWidgets then reruns init, which calls
        // buildStatusWidgets.
        statusScroll = 0;
        rebuildWidgets();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only wheel movement over the panel's vertical band scrolls the status; anything else
        // goes to the default handler.
        if (!statusLines.isEmpty() && mouseY >= panelY && mouseY <= panelY + panelH) {
            // Moves one line per event whatever the wheel delta, because of signum. The upper
            // bound of size - 1 is tightened to size - maxVisible when the widgets are rebuilt.
            statusScroll = Math.max(0, Math.min(statusLines.size() - 1, statusScroll - (int) Math.signum(scrollY)));
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void pasteKey() {
        try {
            // Reads the clipboard through the window's current context. A blank or missing
            // clipboard leaves the field unchanged.
            String clip = GLFW.glfwGetClipboardString(GLFW.glfwGetCurrentContext());
            if (clip != null && !clip.isBlank()) {
                keyField.setValue(clip.strip());
            }
        } catch (Throwable ignored) {
            // No clipboard access; the key can still be typed manually.
        }
    }

    /**
     * Uses the same label format init builds, so the button looks alike after cycling.
     */
    private static Component providerLabel(String id) {
        return Component.literal(providerAccent(id) + "◆ Provider: " + id);
    }

    private void cycleProvider() {
        ModConfig cfg = AiChatGameSolverClient.CONFIG;
        // Saves the URL typed for the old provider under that provider's field before switching.
        // The field then shows the new provider's URL.
        commitBaseUrl();
        int idx = PROVIDERS.indexOf(cfg.provider);
        String previous = cfg.provider;
        // floorMod wraps the last entry back to the first. An unknown id (index -1) also moves to
        // the first entry.
        cfg.provider = PROVIDERS.get(Math.floorMod(idx + 1, PROVIDERS.size()));
        providerButton.setMessage(providerLabel(cfg.provider));
        baseUrlField.setValue(cfg.effectiveBaseUrl());
        // Follow the provider only when the model was left at the OLD provider's default
        // (i.e. it was never chosen by the user) — an explicitly typed model survives.
        String previousDefault = ModConfig.defaultModelFor(previous);
        if (cfg.model == null || cfg.model.isBlank() || cfg.model.strip().equals(previousDefault)) {
            cfg.model = ModConfig.defaultModelFor(cfg.provider);
            modelField.setValue(cfg.model);
        }
    }

    /** Rotates the model through the current provider's suggested models. */
    private void cycleModel() {
        ModConfig cfg = AiChatGameSolverClient.CONFIG;
        java.util.List<String> suggested = ModConfig.suggestedModelsFor(cfg.provider);
        if (suggested.isEmpty()) {
            return;
        }
        // A model that is not in the list gives -1, so the first suggestion is chosen; the last
        // suggestion wraps to the first.
        int idx = suggested.indexOf(cfg.model == null ? "" : cfg.model.strip());
        String next = suggested.get(Math.floorMod(idx + 1, suggested.size()));
        cfg.model = next;
        modelField.setValue(next);
    }

    /** One-click fix from a failure diagnosis: selects the suggested model and retests. */
    private void applyFix() {
        if (fixModel == null) {
            return;
        }
        AiChatGameSolverClient.CONFIG.model = fixModel;
        modelField.setValue(fixModel);
        // Cleared before retesting so that a new failure can arm a different fix.
        fixModel = null;
        testConnection();
    }

    private void commitBaseUrl() {
        ModConfig cfg = AiChatGameSolverClient.CONFIG;
        // A blank field leaves the stored URL untouched, so clearing the box cannot wipe it.
        String v = baseUrlField.getValue().strip();
        if (v.isEmpty()) {
            return;
        }
        // OPENAI and any unrecognised provider id both store into openaiBaseUrl.
        switch (cfg.provider) {
            case "ANTHROPIC" -> cfg.anthropicBaseUrl = v;
            case "GROQ" -> cfg.groqBaseUrl = v;
            case "GOOGLE_AI_STUDIO" -> cfg.googleBaseUrl = v;
            case "CUSTOM_OPENAI_COMPATIBLE" -> cfg.customBaseUrl = v;
            default -> cfg.openaiBaseUrl = v;
        }
    }

    /** Sends "Reply with the single word: OK" through {@link AiProviders#create}. */
    private void testConnection() {
        ModConfig cfg = AiChatGameSolverClient.CONFIG;
        commitBaseUrl();
        cfg.apiKey = keyField.getValue().strip(); // so the test uses the typed key
        testButton.active = false;
        fixModel = null;
        // Shown straight away while the request runs.
        statusLines = List.of("§e⏳ Testing " + cfg.provider + " — asking " + cfg.model + " to reply…");
        refreshStatus();

        // The provider's future is joined inside supplyAsync, so the blocking wait happens off the
        // game thread. orTimeout fails it after requestTimeoutMs, but never sooner than 5000 ms; a
        // configured 2000 still waits 5000.
        CompletableFuture
                .supplyAsync(() -> AiProviders.create(cfg)
                        .complete(List.of(AiMessage.user("Reply with the single word: OK")), 512, 0.0)
                        .orTimeout(Math.max(5_000, cfg.requestTimeoutMs), TimeUnit.MILLISECONDS).join())
                .whenComplete((reply, error) -> {
                    // Without a client reference there is no thread to post the result to, so it
                    // is dropped.
                    if (minecraft == null) {
                        return;
                    }
                    // whenComplete runs on the worker thread, so widget changes are handed to the
                    // client thread.
                    minecraft.execute(() -> {
                        testButton.active = true;
                        if (error != null) {
                            // A timeout from orTimeout arrives wrapped. rootMessage unwraps it to
                            // the innermost exception, whose text is then matched by diagnose.
                            setFailure(rootMessage(error), cfg);
                        } else {
                            // The reply is collapsed to one line and cut at 44 characters so it
                            // fits the panel row.
                            statusLines = List.of(
                                    "§a✓ Connected — " + cfg.provider + " replied: §f" + abbreviate(reply, 44),
                                    "§7Model §f" + cfg.model + "§7 is working. You're all set!");
                        }
                        refreshStatus();
                    });
                });
    }

    /** Shows the failure diagnosis + full message (wrapped) and arms the one-click model fix. */
    private void setFailure(String message, ModConfig cfg) {
        // diagnose reads provider and model from the shared config, which testConnection has
        // already updated.
        Diagnosis d = diagnose(message);
        java.util.List<String> lines = new java.util.ArrayList<>();
        lines.add("§c✗ Connection failed");
        // Wrapped to panelW - 8 so each status line fits inside the panel.
        for (String l : Ui.wrap(font, "§7" + message, panelW - 8)) {
            lines.add(l);
        }
        // An empty line separates the raw error from the suggestion.
        lines.add("");
        for (String l : Ui.wrap(font, "§6✦ " + d.suggestion, panelW - 8)) {
            lines.add(l);
        }
        // The fix is armed only when it names a model other than the current stripped one, so the
        // button never retests the same model.
        if (d.fixModel != null && !d.fixModel.equals(cfg.model == null ? "" : cfg.model.strip())) {
            lines.add("§aOr click the Fix button below — one click, then auto-retest.");
            fixModel = d.fixModel;
        }
        statusLines = lines;
    }

    private record Diagnosis(String suggestion, String fixModel) {
    }

    /**
     * Maps a provider error message to an actionable fix.
     */
    private static Diagnosis diagnose(String raw) {
        // Substring checks run in order on the lowercased text, and the first match wins. For
        // example, a message containing both "model" and "invalid" is treated as a model problem
        // before the key checks run.
        String m = raw.toLowerCase(java.util.Locale.ROOT);
        boolean modelDead = (m.contains("model") && (m.contains("does not exist") || m.contains("not found")
                || m.contains("decommission") || m.contains("deprecat") || m.contains("unknown")
                || m.contains("invalid") || m.contains("no longer") || m.contains("unavailable")))
                || (m.contains("404") && m.contains("model"));
        if (modelDead) {
            String current = AiChatGameSolverClient.CONFIG.model;
            // Picks the first suggested model that differs from the current one, or null when the
            // list offers no alternative.
            String fix = ModConfig.suggestedModelsFor(AiChatGameSolverClient.CONFIG.provider).stream()
                    .filter(s -> !s.equals(current == null ? "" : current.strip())).findFirst().orElse(null);
            return new Diagnosis("The model name isn't available on this provider — providers retire "
                    + "models over time (e.g. Groq retired llama-3.3-70b-versatile in Aug 2026). "
                    + "Press 'Next model' until the test turns green, or type a model from the "
                    + "provider's models page.", fix);
        }
        // Reasoning models that exhaust the token cap before emitting an answer.
        if (m.contains("empty completion") || m.contains("finish_reason=length") || m.contains("token cap")) {
            String current = AiChatGameSolverClient.CONFIG.model;
            String fix = ModConfig.suggestedModelsFor(AiChatGameSolverClient.CONFIG.provider).stream()
                    .filter(s -> !s.equals(current == null ? "" : current.strip())).findFirst().orElse(null);
            return new Diagnosis("The model spent its whole token budget on hidden reasoning before "
                    + "producing an answer. Raise 'Max solve tokens' in the Answers & Auto-Type "
                    + "settings (try 1500-3000 with reasoning models like GPT-OSS), or switch "
                    + "model with 'Next model'.", fix);
        }
        // Broad matching: any text that mentions "api key" or contains "401" or "403" lands here.
        if (m.contains("401") || m.contains("403") || m.contains("unauthorized") || m.contains("forbidden")
                || m.contains("invalid api key") || m.contains("invalid_api_key") || m.contains("api key")
                || m.contains("authentication") || m.contains("credential")) {
            return new Diagnosis("Your API key was rejected. Re-copy it fresh from the provider "
                    + "dashboard — keys start with sk- (OpenAI), gsk_ (Groq) or AIza (Google) — "
                    + "and make sure the key's provider matches the selected provider.", null);
        }
        if (m.contains("429") || m.contains("rate limit") || m.contains("quota") || m.contains("too many requests")) {
            return new Diagnosis("Rate limit or free-tier quota hit. Wait a minute and retest; if "
                    + "it keeps happening you've used up the tier's daily allowance — check usage "
                    + "on the provider dashboard.", null);
        }
        // "connect" also matches "connection". A TimeoutException with no message is reported by
        // its class name, so it matches "timeout" here.
        if (m.contains("timeout") || m.contains("timed out") || m.contains("unknownhost") || m.contains("unknown host")
                || m.contains("unresolved") || m.contains("connect") || m.contains("network") || m.contains("socket")) {
            return new Diagnosis("Couldn't reach the provider. Check your internet, then the Base URL "
                    + "— it must point at the provider's OpenAI-compatible endpoint (restoring the "
                    + "default usually fixes it: switch provider away and back).", null);
        }
        if (m.contains("500") || m.contains("502") || m.contains("503") || m.contains("504")
                || m.contains("bad gateway") || m.contains("service unavailable") || m.contains("internal server")) {
            return new Diagnosis("The provider itself is having problems (server error on their "
                    + "side). Nothing is wrong with your key or settings — retry in a few minutes.", null);
        }
        // "maximum" matches any error text that contains that word.
        if (m.contains("context length") || m.contains("too long") || m.contains("max tokens") || m.contains("maximum")) {
            return new Diagnosis("The request was too big for the model's context. Lower "
                    + "'Context lines' in the Filter settings, or pick a model with a larger "
                    + "context window.", null);
        }
        // Fallback when no keyword matched; no fix model is offered.
        return new Diagnosis("Unrecognized error — the full text is shown above. Search it verbatim, "
                + "or check the provider's status page.", null);
    }

    private static String providerAccent(String id) {
        // OPENAI and any unknown id fall to the default accent.
        return switch (id) {
            case "GROQ" -> "§6";
            case "GOOGLE_AI_STUDIO" -> "§b";
            case "ANTHROPIC" -> "§d";
            case "CUSTOM_OPENAI_COMPATIBLE" -> "§a";
            default -> "§f";
        };
    }

    @Override
    public void onClose() {
        ModConfig cfg = AiChatGameSolverClient.CONFIG;
        // Commits both fields again before saving, so edits made after the last test still reach
        // the file.
        commitBaseUrl();
        cfg.apiKey = keyField.getValue().strip();
        ConfigManager.save(cfg);
        ScreenCompat.open(minecraft, parent);
    }

    private static String abbreviate(String s, int max) {
        // A null reply becomes an empty string, and runs of whitespace collapse to single spaces.
        // A 50-character reply with max 44 becomes its first 44 characters plus "…".
        String stripped = s == null ? "" : s.strip().replaceAll("\\s+", " ");
        return stripped.length() <= max ? stripped : stripped.substring(0, max) + "…";
    }

    private static String rootMessage(Throwable error) {
        Throwable t = error;
        // Walks to the innermost cause, stopping on a throwable that names itself as its cause.
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        // Falls back to the class name when the message is null; for example, an orTimeout failure
        // becomes "TimeoutException".
        String msg = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
        return msg;
    }

    @Override
    public boolean isPauseScreen() {
        return false; // don't pause the game while configuring
    }
}
