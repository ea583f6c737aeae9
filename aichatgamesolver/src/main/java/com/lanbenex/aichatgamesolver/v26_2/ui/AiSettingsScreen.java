/*
 * Edits the AI connection settings and checks them with a live test request. build() lays out the
 * provider, base URL, model and key rows, then the Test button and a status panel. It is rerun on
 * every rebuild, so the state that must survive lives in fields: status, testing and fixModel.
 * testConnection() commits the edited fields to the shared config and sends a request off the
 * render thread. The reply, or a diagnosis of the error, is handed back to the client thread and
 * shown through showStatus(), which rebuilds the screen so the button label and the optional "Use
 * model and retest" button match the new state.
 */
package com.lanbenex.aichatgamesolver.v26_2.ui;

import com.lanbenex.aichatgamesolver.v26_2.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v26_2.ai.AiMessage;
import com.lanbenex.aichatgamesolver.v26_2.ai.AiProviders;
import com.lanbenex.aichatgamesolver.v26_2.config.ConfigManager;
import com.lanbenex.aichatgamesolver.v26_2.config.ModConfig;
import com.lanbenex.aichatgamesolver.v26_2.hud.AiAlert;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Provider, model, key and the test button. */
public final class AiSettingsScreen extends ThemedScreen {

    /**
     * Cycle order for the provider button; cycleProvider steps through it and wraps around, and
     * commitBaseUrl matches the same strings.
     */
    private static final List<String> PROVIDERS = List.of(
            "OPENAI", "ANTHROPIC", "GROQ", "GOOGLE_AI_STUDIO", "CUSTOM_OPENAI_COMPATIBLE");
    /**
     * Width of the left label column; every input starts at left() plus this and gets the rest of
     * the inner width.
     */
    private static final int LABEL_W = 62;
    /**
     * Pixel height of one status line, used both to draw the lines and to count how many fit in
     * the panel.
     */
    private static final int LINE = 10;

    /** Result of the last test, one entry per wrapped line. */
    private record Line(String text, int color) {
    }

    private EditBox baseUrlField;
    private EditBox modelField;
    private EditBox keyField;
    private FlatButton testButton;

    /**
     * Wrapped lines currently shown in the panel; empty means no test has run yet, which makes
     * drawExtra show the hint text instead.
     */
    private List<Line> status = List.of();
    /**
     * True while a test request is in flight; build() reads it to label and disable the Test
     * button, so a second request can't start meanwhile.
     */
    private boolean testing;
    /**
     * Model suggested by the last failed test; when set, build() adds a footer button that
     * switches to it and retests.
     */
    private String fixModel;
    /**
     * Index of the first status line drawn, kept between 0 and the number of lines that don't fit.
     */
    private int statusScroll;
    /**
     * Top of the status panel, computed by build() because it depends on where the Test button
     * lands.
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
        FlatButton provider = new FlatButton(cx, y, cw, 20, Component.literal(cfg.provider),
                b -> cycleProvider(b));
        provider.trailing(() -> "Next  ›", () -> 0xFFA0A6AD);
        provider.setTooltip(Ui.tip("Click to switch provider."));
        addRenderableWidget(provider);
        y += 24;

        label("Base URL", left(), y + 6, 0xFFA0A6AD, LABEL_W);
        baseUrlField = field(cx, y, cw, 256, cfg.effectiveBaseUrl());
        baseUrlField.setTooltip(Ui.tip("Leave as-is unless you use a custom endpoint."));
        y += 24;

        label("Model", left(), y + 6, 0xFFA0A6AD, LABEL_W);
        // The field is 90 px narrower than the row to leave room for the 86 px Next model button
        // beside it.
        modelField = field(cx, y, cw - 90, 128, cfg.model);
        // Every keystroke goes straight into the shared config, so cycleModel and the test read
        // the typed value without a separate commit.
        modelField.setResponder(s -> cfg.model = s);
        // Read once per build, so the button's highlight and label change only when the screen is
        // rebuilt.
        boolean limited = AiAlert.recentlyRateLimited(cfg.model);
        addRenderableWidget(Ui.button(cx + cw - 86, y, 86,
                limited ? "Next model ›" : "Next model",
                limited ? FlatButton.Kind.PRIMARY : FlatButton.Kind.NORMAL,
                limited
                        ? "This model hit its rate limit. Click to switch to another model, then press Test connection."
                        : "Cycles through well-known models for this provider.",
                this::cycleModel));
        y += 24;

        label("API key", left(), y + 6, 0xFFA0A6AD, LABEL_W);
        keyField = field(cx, y, cw - 90, 256, cfg.apiKey);
        // Stripped on every change so stray spaces or newlines from a paste never reach the stored
        // key.
        keyField.setResponder(s -> cfg.apiKey = s.strip());
        keyField.setTooltip(Ui.tip("Click the box and press Ctrl+V, or use Paste. Stored only in your config file."));
        addRenderableWidget(Ui.button(cx + cw - 86, y, 86, "Paste", FlatButton.Kind.NORMAL, null, this::pasteKey));
        y += 28;

        testButton = Ui.button(left(), y, innerWidth(), testing ? "Testing…" : "Test connection",
                FlatButton.Kind.PRIMARY,
                "Sends one tiny request to check the provider, model and key.", this::testConnection);
        // Disabled while a test runs; showStatus rebuilds when the result arrives, and that
        // rebuild enables it again.
        testButton.active = !testing;
        addRenderableWidget(testButton);

        // The panel starts 28 px below the Test button's top and reaches down to bottom().
        panelY = y + 22 + 6;
        // The fix button shares the footer row with Done and is capped at innerWidth minus 90 so
        // the two don't overlap.
        if (fixModel != null) {
            addRenderableWidget(Ui.button(left(), footerY(), Math.min(220, innerWidth() - 90),
                    "Use " + fixModel + " and retest", FlatButton.Kind.NORMAL, null, this::applyFix));
        }
        addDone();
    }

    private EditBox field(int x, int y, int w, int max, String value) {
        // The box is inset by 1 px on each side and is 18 px tall, so it sits inside the 20 px row
        // like the buttons next to it.
        EditBox box = new EditBox(font, x + 1, y + 1, w - 2, 18, Component.empty());
        box.setMaxLength(max);
        // A null config value becomes an empty box rather than failing.
        box.setValue(value == null ? "" : value);
        addRenderableWidget(box);
        return box;
    }

    private int panelH() {
        // Never less than 28 px, so on a short window the panel still has room for at least one
        // line.
        return Math.max(28, bottom() - panelY);
    }

    private int visibleLines() {
        // Lines that fit after 8 px of padding; e.g. an 88 px panel holds (88 - 8) / 10 = 8 lines,
        // and the result is never below 1.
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
            // Explain a recent rate limit and how to get past it.
            if (AiAlert.recentlyRateLimited(AiChatGameSolverClient.CONFIG.model)) {
                c.text("This model hit its rate limit (too much use per minute).", x, y, 0xFFE0706A);
                c.text("Free plans only allow so much per minute. To fix it:", x, y + LINE, 0xFFA0A6AD);
                c.text("1. Click Next model (highlighted) to pick another model.", x, y + 2 * LINE, 0xFFA0A6AD);
                c.text("2. Press Test connection. Or just wait a minute.", x, y + 3 * LINE, 0xFFA0A6AD);
            } else {
                c.text("Press Test connection to check your setup.", x, y, 0xFF6B7179);
            }
            return;
        }
        int end = Math.min(status.size(), statusScroll + visibleLines());
        for (int i = statusScroll; i < end; i++) {
            c.text(status.get(i).text, x, y, status.get(i).color);
            y += LINE;
        }
        // A "5-12 of 12" style counter appears only when the lines overflow the panel.
        if (status.size() > visibleLines()) {
            Theme.right(c, (statusScroll + 1) + "-" + end + " of " + status.size(),
                    left() + innerWidth() - 6, panelY + panelH() - 12, 0xFF6B7179);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only scrolls that happen over the panel move the status text; any other scroll goes to
        // the normal widget handling.
        if (mouseY >= panelY && mouseY <= panelY + panelH()) {
            int max = Math.max(0, status.size() - visibleLines());
            // A positive scrollY, meaning the wheel moved up, lowers the index. The result is
            // clamped to 0..max, where max is, for example, 12 - 8 = 4.
            statusScroll = Math.max(0, Math.min(max, statusScroll - (int) Math.signum(scrollY)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void addWrapped(List<Line> out, String text, int color) {
        // Wraps to the inner width minus the 6 px text inset on each side, so long provider
        // messages stay inside the panel.
        for (String l : Ui.wrap(font, text, innerWidth() - 12)) {
            out.add(new Line(l, color));
        }
    }

    private void pasteKey() {
        try {
            // Any failure or empty clipboard leaves the key unchanged; a non-empty value replaces
            // the whole field, stripped of whitespace.
            String clip = minecraft.keyboardHandler.getClipboard();
            if (clip != null && !clip.isBlank()) {
                keyField.setValue(clip.strip());
            }
        } catch (Throwable ignored) {
            // Clipboard unavailable; leave the field as it is.
        }
    }

    private void cycleProvider(Button button) {
        ModConfig cfg = AiChatGameSolverClient.CONFIG;
        // Must run before cfg.provider changes, otherwise the URL typed for the old provider would
        // be saved under the new one.
        commitBaseUrl();
        String previous = cfg.provider;
        // An unknown provider string has indexOf -1, so -1 + 1 = 0 lands on the first entry; the
        // last entry wraps back to index 0.
        cfg.provider = PROVIDERS.get(Math.floorMod(PROVIDERS.indexOf(cfg.provider) + 1, PROVIDERS.size()));
        button.setMessage(Component.literal(cfg.provider));
        // Shows the new provider's stored or default URL in place of the old one.
        baseUrlField.setValue(cfg.effectiveBaseUrl());
        // Follow the model to the new provider when the model is still that provider's default.
        String previousDefault = ModConfig.defaultModelFor(previous);
        // A custom model the user typed is kept; only a blank model or the old provider's default
        // is replaced by the new provider's default.
        if (cfg.model == null || cfg.model.isBlank() || cfg.model.strip().equals(previousDefault)) {
            cfg.model = ModConfig.defaultModelFor(cfg.provider);
            modelField.setValue(cfg.model);
        }
    }

    private void cycleModel() {
        ModConfig cfg = AiChatGameSolverClient.CONFIG;
        List<String> suggested = ModConfig.suggestedModelsFor(cfg.provider);
        if (suggested.isEmpty()) {
            return;
        }
        // A model that isn't in the suggestion list gives index -1, so the next pick is the first
        // suggestion; the last suggestion wraps to the first.
        int idx = suggested.indexOf(cfg.model == null ? "" : cfg.model.strip());
        cfg.model = suggested.get(Math.floorMod(idx + 1, suggested.size()));
        modelField.setValue(cfg.model);
    }

    private void applyFix() {
        if (fixModel == null) {
            return;
        }
        AiChatGameSolverClient.CONFIG.model = fixModel;
        modelField.setValue(fixModel);
        // Cleared before retesting, so the fix button disappears unless the new test suggests
        // another model.
        fixModel = null;
        testConnection();
    }

    private void commitBaseUrl() {
        ModConfig cfg = AiChatGameSolverClient.CONFIG;
        // An empty field is ignored, so clearing the box never erases the stored URL.
        String v = baseUrlField.getValue().strip();
        if (v.isEmpty()) {
            return;
        }
        switch (cfg.provider) {
            case "ANTHROPIC" -> cfg.anthropicBaseUrl = v;
            case "GROQ" -> cfg.groqBaseUrl = v;
            case "GOOGLE_AI_STUDIO" -> cfg.googleBaseUrl = v;
            case "CUSTOM_OPENAI_COMPATIBLE" -> cfg.customBaseUrl = v;
            // OPENAI and any unrecognised provider string both write to the OpenAI URL.
            default -> cfg.openaiBaseUrl = v;
        }
    }

    private void testConnection() {
        ModConfig cfg = AiChatGameSolverClient.CONFIG;
        // The edited URL and key are committed first because the request is built from the config,
        // not from the text fields.
        commitBaseUrl();
        cfg.apiKey = keyField.getValue().strip();
        testing = true;
        fixModel = null;
        List<Line> lines = new ArrayList<>();
        addWrapped(lines, "Testing " + cfg.provider + ", asking " + cfg.model + " to reply…", 0xFFA0A6AD);
        // Showing the "Testing" line also rebuilds the screen, which now sees testing = true and
        // disables the button.
        showStatus(lines);

        // The test runs on a worker thread. The provider call is given a timeout of at least 5000
        // ms, so a config value of 2000 still waits 5000 ms. join() makes any failure surface as
        // the error in whenComplete.
        CompletableFuture.supplyAsync(() -> AiProviders.create(cfg)
                        .complete(List.of(AiMessage.user("Reply with the single word: OK")), 512, 0.0)
                        .orTimeout(Math.max(5000, cfg.requestTimeoutMs), TimeUnit.MILLISECONDS)
                        .join())
                .whenComplete((reply, error) -> {
                    // The result is dropped when there is no client. Otherwise all UI state is
                    // changed on the client thread through execute(), never on the worker thread.
                    if (minecraft != null) {
                        minecraft.execute(() -> {
                            testing = false;
                            List<Line> out = new ArrayList<>();
                            if (error != null) {
                                // The error usually arrives wrapped by join(), so rootMessage digs
                                // out the innermost cause's message to diagnose.
                                failure(out, rootMessage(error), cfg);
                            } else {
                                out.add(new Line("Connected", 0xFF5B8DEF));
                                // The reply is collapsed and cut to 60 characters so a chatty
                                // model cannot flood the panel.
                                addWrapped(out, cfg.provider + " replied: " + abbreviate(reply, 60), 0xFFE4E6E9);
                                addWrapped(out, "Model " + cfg.model + " is working. You're all set.", 0xFFA0A6AD);
                            }
                            showStatus(out);
                        });
                    }
                });
    }

    private void showStatus(List<Line> lines) {
        status = lines;
        // Each new result starts again at the first line.
        statusScroll = 0;
        // Rebuild so the Test button reflects "Testing…" and any Use-fix button.
        rebuildWidgets();
    }

    private void failure(List<Line> out, String message, ModConfig cfg) {
        Diagnosis d = diagnose(message);
        out.add(new Line("Connection failed", 0xFFE0706A));
        addWrapped(out, message, 0xFFA0A6AD);
        out.add(new Line("", 0xFFE4E6E9));
        addWrapped(out, d.suggestion, 0xFFE4E6E9);
        // A fix is offered only when the diagnosis names a model different from the current one
        // (after stripping); otherwise the footer button would just retest the same model.
        if (d.fixModel != null && !d.fixModel.equals(cfg.model == null ? "" : cfg.model.strip())) {
            addWrapped(out, "Or use the button below to switch to " + d.fixModel + " and retest.", 0xFF5B8DEF);
            // Setting this before showStatus makes the rebuild add the footer fix button.
            fixModel = d.fixModel;
        }
    }

    private record Diagnosis(String suggestion, String fixModel) {
    }

    /** Maps a provider error message to an actionable suggestion and, when known, another model to try. */
    private static Diagnosis diagnose(String raw) {
        // Matching works on lowercase substrings of the message, and the checks run in order, so
        // the first group that matches wins. For example, "429 rate limit for model x" is a rate
        // limit, but "model not found" is caught by the first check even though it also contains
        // other words.
        String m = raw.toLowerCase(Locale.ROOT);
        boolean modelDead = m.contains("model") && (m.contains("does not exist") || m.contains("not found")
                || m.contains("decommission") || m.contains("deprecat") || m.contains("unknown")
                || m.contains("invalid") || m.contains("no longer") || m.contains("unavailable"));
        if (modelDead || (m.contains("404") && m.contains("model"))) {
            return new Diagnosis(
                    "This model isn't available on the provider (providers retire models over time). "
                            + "Press Next model until the test succeeds, or type a model from the provider's models page.",
                    otherModel());
        }
        // These phrases mean the reply ran out of tokens before any answer was produced.
        if (m.contains("empty completion") || m.contains("finish_reason=length") || m.contains("token cap")) {
            return new Diagnosis(
                    "The model used its whole token budget on hidden reasoning before answering. "
                            + "Raise Max solve tokens in Answers & typing (1500-3000 for reasoning models), or switch model.",
                    otherModel());
        }
        // Key problems come with no model suggestion, because changing model wouldn't help.
        if (m.contains("401") || m.contains("403") || m.contains("unauthorized") || m.contains("forbidden")
                || m.contains("invalid api key") || m.contains("invalid_api_key") || m.contains("api key")
                || m.contains("authentication") || m.contains("credential")) {
            return new Diagnosis(
                    "Your API key was rejected. Copy it again from the provider dashboard (keys start with sk- "
                            + "for OpenAI, gsk_ for Groq, AIza for Google) and check that it belongs to the selected provider.",
                    null);
        }
        if (m.contains("429") || m.contains("rate limit") || m.contains("quota") || m.contains("too many requests")) {
            return new Diagnosis(
                    "This model hit its rate limit: your AI plan only allows so much use per minute. "
                            + "Wait a minute and retest, or switch to another model (each model has its own limit).",
                    otherModel());
        }
        // The bare "connect" substring also matches words like "connection", so any
        // network-sounding message ends up here.
        if (m.contains("timeout") || m.contains("timed out") || m.contains("unknownhost") || m.contains("unknown host")
                || m.contains("unresolved") || m.contains("connect") || m.contains("network") || m.contains("socket")) {
            return new Diagnosis(
                    "Couldn't reach the provider. Check your internet connection and the Base URL "
                            + "(switching provider away and back restores the default).",
                    null);
        }
        if (m.contains("500") || m.contains("502") || m.contains("503") || m.contains("504")
                || m.contains("bad gateway") || m.contains("service unavailable") || m.contains("internal server")) {
            return new Diagnosis(
                    "The provider is having problems on their side. Your key and settings are fine; retry in a few minutes.",
                    null);
        }
        if (m.contains("context length") || m.contains("too long") || m.contains("max tokens")
                || m.contains("maximum")) {
            return new Diagnosis(
                    "The request was too large for the model. Lower Context lines in Chat filter, "
                            + "or pick a model with a larger context window.",
                    null);
        }
        // The fallback when nothing matches. It offers no model, so the fix button stays hidden.
        return new Diagnosis("Unrecognized error. The full message is shown above; searching it or "
                + "checking the provider's status page usually helps.", null);
    }

    /**
     * Returns the first suggested model for the current provider that differs from the current
     * model (after stripping), or null when no other suggestion exists.
     */
    private static String otherModel() {
        String current = AiChatGameSolverClient.CONFIG.model;
        return ModConfig.suggestedModelsFor(AiChatGameSolverClient.CONFIG.provider).stream()
                .filter(s -> !s.equals(current == null ? "" : current.strip()))
                .findFirst().orElse(null);
    }

    @Override
    public void onClose() {
        // Unlike the model field, the URL and key are only written to the config here and by the
        // test, so closing commits them before the config is saved.
        commitBaseUrl();
        AiChatGameSolverClient.CONFIG.apiKey = keyField.getValue().strip();
        ConfigManager.save(AiChatGameSolverClient.CONFIG);
        super.onClose();
    }

    private static String abbreviate(String s, int max) {
        // Runs of whitespace become single spaces before the length check; e.g. a 70-character
        // reply becomes its first 60 characters plus "…". A null reply becomes an empty string.
        String stripped = s == null ? "" : s.strip().replaceAll("\\s+", " ");
        return stripped.length() <= max ? stripped : stripped.substring(0, max) + "…";
    }

    private static String rootMessage(Throwable error) {
        Throwable t = error;
        // Follows getCause() to the deepest exception and stops when a cause points to itself, so
        // a self-referencing exception can't loop forever.
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        // Falls back to the exception's class name when it carries no message, so the panel and
        // diagnose() always get a non-null string.
        return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
    }
}
