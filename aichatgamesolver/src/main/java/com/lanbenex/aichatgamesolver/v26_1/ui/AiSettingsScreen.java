/*
 * Edits the shared config's provider, base URL, model and API key, and runs a one-request
 * connection test whose result appears as wrapped, scrollable status lines in a panel under the
 * test button. The field responders and the cycle buttons write straight into
 * AiChatGameSolverClient.CONFIG. The base URL is only copied into the provider's own URL setting
 * by commitBaseUrl, which runs before a provider switch, before a test and on close. The test runs
 * off the render thread and hands its result back through minecraft.execute, where diagnose
 * matches the error text against keyword groups to choose advice and possibly a replacement model.
 * Each status change calls rebuildWidgets, so build recreates the widgets from the state fields
 * testing, fixModel and status.
 */
package com.lanbenex.aichatgamesolver.v26_1.ui;

import com.lanbenex.aichatgamesolver.v26_1.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v26_1.ai.AiMessage;
import com.lanbenex.aichatgamesolver.v26_1.ai.AiProviders;
import com.lanbenex.aichatgamesolver.v26_1.config.ConfigManager;
import com.lanbenex.aichatgamesolver.v26_1.config.ModConfig;
import com.lanbenex.aichatgamesolver.v26_1.hud.AiAlert;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Provider, model and API key, with a diagnosing connection test. */
public final class AiSettingsScreen extends ThemedScreen {

    /**
     * Width of the label column; input widgets start this far right of left() and are narrowed by
     * the same amount.
     */
    private static final int LABEL_W = 62;
    /**
     * Height in pixels of one status line; visibleLines and the scroll range are derived from it.
     */
    private static final int LINE = 10;

    /** Providers offered for cycling. */
    private static final List<String> PROVIDERS = List.of("OPENAI", "ANTHROPIC", "GROQ", "GOOGLE_AI_STUDIO", "CUSTOM_OPENAI_COMPATIBLE");

    /**
     * One already-wrapped status row with its ARGB colour.
     */
    private record Line(String text, int color) { }

    /**
     * Reassigned on every build, so these references always point at the current widget set.
     */
    private EditBox baseUrlField;
    private EditBox modelField;
    private EditBox keyField;
    private FlatButton testButton;

    /** Current status lines, replaced on each test. */
    private List<Line> status = List.of();
    /**
     * True from the start of a test until its result is handled; build reads it to disable the
     * test button and label it "Testing…", which blocks overlapping tests.
     */
    private boolean testing;
    /** A model the diagnosis suggests instead, or null. */
    private String fixModel;
    /**
     * Index of the first status line drawn; reset to 0 by showStatus and clamped by mouseScrolled.
     */
    private int statusScroll;

    /**
     * Top of the status panel, set by build just below the test button and used for drawing and
     * for wheel hit-testing.
     */
    private int panelY;

    public AiSettingsScreen(Screen parent) {
        super("AI provider", parent);
    }

    @Override
    protected int preferredWidth() {
        return 400;
    }

    @Override
    protected String subtitle() {
        return "Groq (console.groq.com) and Google AI Studio offer free keys.";
    }

    @Override
    protected void build() {
        ModConfig cfg = AiChatGameSolverClient.CONFIG;
        int cx = left() + LABEL_W;
        int cw = innerWidth() - LABEL_W;
        int y = top();

        label("Provider", left(), y + 6, 0xFFA0A6AD, LABEL_W);
        // The button passes itself to cycleProvider, which rewrites this label in place without a
        // rebuild.
        FlatButton provider = new FlatButton(cx, y, cw, 20, Component.literal(cfg.provider), b -> cycleProvider(b));
        provider.trailing(() -> "Next  \u203a", () -> 0xFFA0A6AD);
        provider.setTooltip(Ui.tip("Click to switch provider."));
        addRenderableWidget(provider);
        y += ROW + 2;

        label("Base URL", left(), y + 6, 0xFFA0A6AD, LABEL_W);
        // Shows the resolved URL for the current provider; edits stay in the field until
        // commitBaseUrl stores them.
        baseUrlField = field(cx, y, cw, 256, cfg.effectiveBaseUrl());
        baseUrlField.setTooltip(Ui.tip("Leave as-is unless you use a custom endpoint."));
        y += ROW + 2;

        label("Model", left(), y + 6, 0xFFA0A6AD, LABEL_W);
        modelField = field(cx, y, cw - 90, 128, cfg.model);
        // Every keystroke stores the model at once, unlike the base URL.
        modelField.setResponder(s -> cfg.model = s);
        // The model button is highlighted when the current model recently hit its rate limit.
        boolean limited = AiAlert.recentlyRateLimited(cfg.model);
        addRenderableWidget(Ui.button(cx + cw - 86, y, 86, limited ? "Next model \u203a" : "Next model",
                limited ? FlatButton.Kind.PRIMARY : FlatButton.Kind.NORMAL,
                limited ? "This model hit its rate limit. Click to switch to another model, then press Test connection."
                        : "Cycles through well-known models for this provider.",
                this::cycleModel));
        y += ROW + 2;

        label("API key", left(), y + 6, 0xFFA0A6AD, LABEL_W);
        keyField = field(cx, y, cw - 90, 256, cfg.apiKey);
        // The key is stored stripped, so whitespace around a pasted key never reaches the config.
        keyField.setResponder(s -> cfg.apiKey = s.strip());
        keyField.setTooltip(Ui.tip("Click the box and press Ctrl+V, or use Paste. Stored only in your config file."));
        addRenderableWidget(Ui.button(cx + cw - 86, y, 86, "Paste", FlatButton.Kind.NORMAL, null, this::pasteKey));
        y += ROW + 6;

        // The label and active state come from testing, which survives the rebuild that showStatus
        // triggers.
        testButton = Ui.button(left(), y, innerWidth(), testing ? "Testing\u2026" : "Test connection",
                FlatButton.Kind.PRIMARY, "Sends one tiny request to check the provider, model and key.", this::testConnection);
        testButton.active = !testing;
        addRenderableWidget(testButton);
        y += ROW + 6;

        panelY = y;

        // The fix button exists only while a failed test has left a suggested model; it sits in
        // the footer left of Done, at most 220 wide and always leaving 90 pixels for Done.
        if (fixModel != null) {
            addRenderableWidget(Ui.button(left(), footerY(), Math.min(220, innerWidth() - 90),
                    "Use " + fixModel + " and retest",
                    FlatButton.Kind.NORMAL, null, this::applyFix));
        }
        addDone();
    }

    private EditBox field(int x, int y, int w, int max, String value) {
        // Inset by one pixel on each side and 18 high, so the box lines up inside a 20-pixel row
        // beside the 20-high buttons.
        EditBox box = new EditBox(this.font, x + 1, y + 1, w - 2, 18, Component.empty());
        box.setMaxLength(max);
        box.setValue(value == null ? "" : value);
        addRenderableWidget(box);
        return box;
    }

    private int panelH() {
        // The panel fills down to bottom() but never gets shorter than 28 pixels on a small
        // screen.
        return Math.max(28, bottom() - panelY);
    }

    private int visibleLines() {
        // Eight pixels go to padding; a 108-high panel holds (108 - 8) / 10 = 10 lines, and at
        // least one line is always counted.
        return Math.max(1, (panelH() - 8) / LINE);
    }

    @Override
    protected void drawSurfaces(Canvas c) {
        Theme.box(c, left(), panelY, innerWidth(), panelH(), 0xFF0D0F11, 0xFF23272C);
    }

    @Override
    protected void drawExtra(Canvas c, int mouseX, int mouseY) {
        int x = left() + 6;
        int y = panelY + 5;
        if (status.isEmpty()) {
            // A recent rate limit on the current model shows guidance instead of the default hint.
            if (AiAlert.recentlyRateLimited(AiChatGameSolverClient.CONFIG.model)) {
                c.text("This model hit its rate limit (too much use per minute).", x, y, 0xFFE0706A);
                c.text("Free plans only allow so much per minute. To fix it:", x, y + LINE, 0xFFA0A6AD);
                c.text("1. Click Next model (highlighted) to pick another model.", x, y + LINE * 2, 0xFFA0A6AD);
                c.text("2. Press Test connection. Or just wait a minute.", x, y + LINE * 3, 0xFFA0A6AD);
            } else {
                c.text("Press Test connection to check your setup.", x, y, 0xFF6B7179);
            }
            return;
        }
        int end = Math.min(status.size(), statusScroll + visibleLines());
        for (int i = statusScroll; i < end; i++) {
            c.text(status.get(i).text(), x, y, status.get(i).color());
            y += LINE;
        }
        if (status.size() > visibleLines()) {
            Theme.right(c, (statusScroll + 1) + "-" + end + " of " + status.size(),
                    left() + innerWidth() - 6, panelY + panelH() - 12, 0xFF6B7179);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Over the panel each wheel notch moves one line whatever its size, and wheel up moves
        // toward the first line; the range stops where the last line reaches the bottom, e.g. 0 to
        // 15 for 25 lines and 10 visible.
        if (mouseY >= panelY && mouseY <= panelY + panelH()) {
            int max = Math.max(0, status.size() - visibleLines());
            statusScroll = Math.max(0, Math.min(max, statusScroll - (int) Math.signum(scrollY)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void addWrapped(List<Line> out, String text, int color) {
        // Wraps 12 pixels narrower than the panel, matching the 6-pixel inset on each side used
        // when drawing.
        for (String l : Ui.wrap(this.font, text, innerWidth() - 12)) {
            out.add(new Line(l, color));
        }
    }

    /** Pastes the clipboard into the key field; clipboard errors are ignored. */
    private void pasteKey() {
        // Blank or missing clipboard text leaves the field as it is; testConnection and onClose
        // read the field, so the pasted key is used there either way.
        try {
            String clip = this.minecraft.keyboardHandler.getClipboard();
            if (clip != null && !clip.isBlank()) {
                keyField.setValue(clip.strip());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Commits the URL first so that a typed URL is saved for the provider being left. An unknown
     * provider gives indexOf -1, so floorMod(0, 5) picks OPENAI; the last entry wraps, since
     * floorMod(5, 5) is 0.
     */
    private void cycleProvider(Button button) {
        ModConfig cfg = AiChatGameSolverClient.CONFIG;
        commitBaseUrl();
        String previous = cfg.provider;
        cfg.provider = PROVIDERS.get(Math.floorMod(PROVIDERS.indexOf(cfg.provider) + 1, PROVIDERS.size()));
        button.setMessage(Component.literal(cfg.provider));
        // Shows the new provider's effective URL, whether that is a stored custom one or the
        // default.
        baseUrlField.setValue(cfg.effectiveBaseUrl());
        // A model left at the previous provider's default follows the provider; a chosen one is kept.
        String previousDefault = ModConfig.defaultModelFor(previous);
        // A null or blank model is also replaced by the new provider's default.
        if (cfg.model == null || cfg.model.isBlank() || cfg.model.strip().equals(previousDefault)) {
            cfg.model = ModConfig.defaultModelFor(cfg.provider);
            modelField.setValue(cfg.model);
        }
    }

    /** Steps through the suggested models of the current provider. */
    private void cycleModel() {
        ModConfig cfg = AiChatGameSolverClient.CONFIG;
        List<String> suggested = ModConfig.suggestedModelsFor(cfg.provider);
        if (suggested.isEmpty()) {
            return; // no suggestions for this provider
        }
        // A model not in the list gives index -1, so the first suggestion is chosen; the last
        // suggestion wraps back to the first.
        int idx = suggested.indexOf(cfg.model == null ? "" : cfg.model.strip());
        cfg.model = suggested.get(Math.floorMod(idx + 1, suggested.size()));
        modelField.setValue(cfg.model);
    }

    private void applyFix() {
        if (fixModel == null) {
            return;
        }
        // The suggestion is cleared before retesting, so the rebuild drops the fix button.
        AiChatGameSolverClient.CONFIG.model = fixModel;
        modelField.setValue(fixModel);
        fixModel = null;
        testConnection();
    }

    /**
     * An empty field leaves the stored URL untouched, so clearing the box cannot wipe it. The
     * default branch covers OPENAI and any id not listed.
     */
    private void commitBaseUrl() {
        ModConfig cfg = AiChatGameSolverClient.CONFIG;
        String v = baseUrlField.getValue().strip();
        if (v.isEmpty()) {
            return;
        }
        switch (cfg.provider) {
            case "ANTHROPIC" -> cfg.anthropicBaseUrl = v;
            case "GROQ" -> cfg.groqBaseUrl = v;
            case "GOOGLE_AI_STUDIO" -> cfg.googleBaseUrl = v;
            case "CUSTOM_OPENAI_COMPATIBLE" -> cfg.customBaseUrl = v;
            default -> cfg.openaiBaseUrl = v;
        }
    }

    /**
     * The URL and key are stored first because AiProviders.create builds the request from the
     * config.
     */
    private void testConnection() {
        ModConfig cfg = AiChatGameSolverClient.CONFIG;
        commitBaseUrl();
        cfg.apiKey = keyField.getValue().strip();
        testing = true;
        fixModel = null;
        List<Line> lines = new ArrayList<>();
        addWrapped(lines, "Testing " + cfg.provider + ", asking " + cfg.model + " to reply\u2026", 0xFFA0A6AD);
        // Rebuilding here shows the disabled "Testing…" button and drops any earlier fix button.
        showStatus(lines);

        // The provider's future is joined inside supplyAsync, so the wait runs on the common pool.
        // The timeout is the configured one but never below 5000 ms, and the request asks for a
        // one-word reply at temperature 0 with a 512-token cap. Failures from creating, sending or
        // timing out all reach whenComplete as error.
        CompletableFuture.supplyAsync(() -> AiProviders.create(cfg)
                        .complete(List.of(AiMessage.user("Reply with the single word: OK")), 512, 0.0d)
                        .orTimeout(Math.max(5_000, cfg.requestTimeoutMs), TimeUnit.MILLISECONDS)
                        .join())
                .whenComplete((reply, error) -> {
                    if (this.minecraft != null) {
                        // The result touches widgets and screen state, so it is moved back to the
                        // client thread.
                        this.minecraft.execute(() -> {
                            this.testing = false;
                            List<Line> out = new ArrayList<>();
                            if (error != null) {
                                failure(out, rootMessage(error), cfg);
                            } else {
                                // On success the reply is cut to 60 characters, so a long or
                                // chatty answer still fits in the panel.
                                out.add(new Line("Connected", 0xFF5B8DEF));
                                addWrapped(out, cfg.provider + " replied: " + abbreviate(reply, 60), 0xFFE4E6E9);
                                addWrapped(out, "Model " + cfg.model + " is working. You're all set.", 0xFFA0A6AD);
                            }
                            showStatus(out);
                        });
                    }
                });
    }

    /**
     * Replaces the lines, scrolls back to the top and rebuilds so the test and fix buttons follow
     * the new state.
     */
    private void showStatus(List<Line> lines) {
        this.status = lines;
        this.statusScroll = 0;
        rebuildWidgets();
    }

    private void failure(List<Line> out, String message, ModConfig cfg) {
        Diagnosis d = diagnose(message);
        out.add(new Line("Connection failed", 0xFFE0706A));
        // Show the provider's own message.
        addWrapped(out, message, 0xFFA0A6AD);
        out.add(new Line("", 0xFFE4E6E9));
        // Layout: title, the provider's raw message, a blank line, then the advice.
        addWrapped(out, d.suggestion, 0xFFE4E6E9);
        // Only offer a fix that actually differs from what is configured.
        if (d.fixModel != null && !d.fixModel.equals(cfg.model == null ? "" : cfg.model.strip())) {
            addWrapped(out, "Or use the button below to switch to " + d.fixModel + " and retest.", 0xFF5B8DEF);
            // Stored so that the rebuild in showStatus adds the fix button.
            this.fixModel = d.fixModel;
        }
    }

    /**
     * A null fixModel means the advice offers no model switch.
     */
    private record Diagnosis(String suggestion, String fixModel) { }

    /** Maps provider error text to a suggestion. Order matters: check the discriminating words first. */
    private static Diagnosis diagnose(String raw) {
        // The model group needs the word "model" plus a failure word, so "Invalid API key" (no
        // "model") falls through to the key group. The network group's "connect" also matches
        // "connection", and "maximum" is very broad, which is why those groups come late.
        String m = raw.toLowerCase(Locale.ROOT);
        boolean modelDead = m.contains("model") && (
                m.contains("does not exist") || m.contains("not found") || m.contains("decommission")
                        || m.contains("deprecat") || m.contains("unknown") || m.contains("invalid")
                        || m.contains("no longer") || m.contains("unavailable"));
        // A 404 counts as a model problem only when the message also mentions a model.
        if (modelDead || (m.contains("404") && m.contains("model"))) {
            return new Diagnosis("This model isn't available on the provider (providers retire models over time). "
                    + "Press Next model until the test succeeds, or type a model from the provider's models page.",
                    otherModel());
        }
        // Matches the texts used for a reply cut off by the token cap and suggests another model
        // as well.
        if (m.contains("empty completion") || m.contains("finish_reason=length") || m.contains("token cap")) {
            return new Diagnosis("The model used its whole token budget on hidden reasoning before answering. "
                    + "Raise Max solve tokens in Answers & typing (1500-3000 for reasoning models), or switch model.",
                    otherModel());
        }
        // Key problems offer no model switch, since a different model would not help.
        if (m.contains("401") || m.contains("403") || m.contains("unauthorized") || m.contains("forbidden")
                || m.contains("invalid api key") || m.contains("invalid_api_key") || m.contains("api key")
                || m.contains("authentication") || m.contains("credential")) {
            return new Diagnosis("Your API key was rejected. Copy it again from the provider dashboard "
                    + "(keys start with sk- for OpenAI, gsk_ for Groq, AIza for Google) and check that it "
                    + "belongs to the selected provider.", null);
        }
        // Limits apply per model, so another suggested model is offered.
        if (m.contains("429") || m.contains("rate limit") || m.contains("quota") || m.contains("too many requests")) {
            return new Diagnosis("This model hit its rate limit: your AI plan only allows so much use per "
                    + "minute. Wait a minute and retest, or switch to another model (each model has its own "
                    + "limit).", otherModel());
        }
        if (m.contains("timeout") || m.contains("timed out") || m.contains("unknownhost") || m.contains("unknown host")
                || m.contains("unresolved") || m.contains("connect") || m.contains("network") || m.contains("socket")) {
            return new Diagnosis("Couldn't reach the provider. Check your internet connection and the "
                    + "Base URL (switching provider away and back restores the default).", null);
        }
        // Server errors come after the network group, so a text containing both a 503 and a
        // connection word gets the network advice.
        if (m.contains("500") || m.contains("502") || m.contains("503") || m.contains("504")
                || m.contains("bad gateway") || m.contains("service unavailable") || m.contains("internal server")) {
            return new Diagnosis("The provider is having problems on their side. Your key and settings are "
                    + "fine; retry in a few minutes.", null);
        }
        if (m.contains("context length") || m.contains("too long") || m.contains("max tokens") || m.contains("maximum")) {
            return new Diagnosis("The request was too large for the model. Lower Context lines in Chat "
                    + "filter, or pick a model with a larger context window.", null);
        }
        // Fallback when no group matched; the raw message is already shown above it.
        return new Diagnosis("Unrecognized error. The full message is shown above; searching it or "
                + "checking the provider's status page usually helps.", null);
    }

    /** A suggested model for the "try another model" hint, distinct from the current one. */
    private static String otherModel() {
        // Returns the first suggestion that differs from the stripped current model; null when
        // there are no suggestions or the only one is the current model.
        String current = AiChatGameSolverClient.CONFIG.model;
        return ModConfig.suggestedModelsFor(AiChatGameSolverClient.CONFIG.provider).stream()
                .filter(s -> !s.equals(current == null ? "" : current.strip()))
                .findFirst().orElse(null);
    }

    @Override
    public void onClose() {
        // Stores the URL and key before saving; super.onClose then saves again and returns to the
        // parent.
        commitBaseUrl();
        AiChatGameSolverClient.CONFIG.apiKey = keyField.getValue().strip();
        ConfigManager.save(AiChatGameSolverClient.CONFIG);
        super.onClose();
    }

    private static String abbreviate(String s, int max) {
        // Whitespace runs collapse to single spaces and null becomes empty; a 70-character reply
        // becomes its first 60 characters plus an ellipsis.
        String stripped = s == null ? "" : s.strip().replaceAll("\\s+", " ");
        return stripped.length() <= max ? stripped : stripped.substring(0, max) + "\u2026";
    }

    private static String rootMessage(Throwable error) {
        Throwable t = error;
        // Walks to the deepest cause so that wrapper exceptions from the futures drop away; the
        // self-cause check stops on a cause that points at itself. A null message falls back to
        // the class name.
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
    }
}
