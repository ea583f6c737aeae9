/*
 * Edits the AI connection settings held in the shared config and runs a one-off test request
 * against the chosen provider. build lays out the provider, base URL, model and key rows, the test
 * button and a status panel whose top it records in panelY. drawSurfaces and drawExtra paint that
 * panel from the status list each frame. testConnection copies pending field values into the
 * config, runs the request off the client thread, then back on the client thread turns the reply
 * or error into status lines through failure and diagnose, which may also offer a replacement
 * model. showStatus rebuilds the widgets so the test button and the fix button follow the testing
 * and fixModel fields, and closing writes the URL and key back and saves.
 */
package com.lanbenex.aichatgamesolver.v26_3.ui;

import com.lanbenex.aichatgamesolver.v26_3.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v26_3.ai.AiMessage;
import com.lanbenex.aichatgamesolver.v26_3.ai.AiProviders;
import com.lanbenex.aichatgamesolver.v26_3.config.ConfigManager;
import com.lanbenex.aichatgamesolver.v26_3.config.ModConfig;
import com.lanbenex.aichatgamesolver.v26_3.hud.AiAlert;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Provider, model, API key and a live connection test. */
public final class AiSettingsScreen extends ThemedScreen {

/**
 * Cycle order for the provider button; cycleProvider steps to the next entry and wraps from the
 * last back to the first.
 */
private static final List<String> PROVIDERS = List.of(
    "OPENAI", "ANTHROPIC", "GROQ", "GOOGLE_AI_STUDIO", "CUSTOM_OPENAI_COMPATIBLE");
/**
 * Pixel height of one status line, used both to space drawn lines and to work out how many fit in
 * the panel.
 */
private static final int LINE = 10;
/**
 * Width of the label column; every input starts this far right of left() and is narrowed by the
 * same amount.
 */
private static final int LABEL_W = 62;

private EditBox baseUrlField;
private EditBox modelField;
private EditBox keyField;
private FlatButton testButton;

/** One status line and its color. */
private record Line(String text, int color) {}

/** Status log lines, painted straight onto the panel each frame. */
private List<Line> status = List.of();
/**
 * True from the start of a test until its result is handled on the client thread; build reads it
 * to disable the test button and relabel it.
 */
private boolean testing;
/**
 * Model offered by the last failed test, or null; while set, build adds a footer button that
 * switches to it and retests.
 */
private String fixModel;
/**
 * Index of the first status line shown; showStatus resets it to 0 and mouseScrolled clamps it.
 */
private int statusScroll;
/**
 * Top of the status panel, fixed in build just below the test button; panelH, drawing and scroll
 * hit-testing all measure from it.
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
    // Inputs fill the area right of the label column: cx is its left edge and cw the rest of the
    // inner width.
    int cx = left() + LABEL_W;
    int cw = innerWidth() - LABEL_W;
    int y = top();

    label("Provider", left(), y + 6, -6248787, LABEL_W);
    FlatButton provider = new FlatButton(cx, y, cw, 20, Component.literal(cfg.provider),
        b -> cycleProvider(b));
    provider.trailing(() -> "Next  ›", () -> -6248787);
    provider.setTooltip(Ui.tip("Click to switch provider."));
    addRenderableWidget(provider);
    y += ROW + 2;

    label("Base URL", left(), y + 6, -6248787, LABEL_W);
    // The base URL box has no responder, so edits reach the config only through commitBaseUrl, on
    // provider switch, test or close.
    baseUrlField = field(cx, y, cw, 256, cfg.effectiveBaseUrl());
    baseUrlField.setTooltip(Ui.tip("Leave as-is unless you use a custom endpoint."));
    y += ROW + 2;

    label("Model", left(), y + 6, -6248787, LABEL_W);
    modelField = field(cx, y, cw - 90, 128, cfg.model);
    // Each keystroke writes the model straight into the config, so tests and cycling read the
    // typed value without a commit step.
    modelField.setResponder(s -> cfg.model = s);
    // Read only when build runs, so the highlighted Next model button updates on the next rebuild,
    // such as after a test result.
    boolean limited = AiAlert.recentlyRateLimited(cfg.model);
    addRenderableWidget(Ui.button(cx + cw - 86, y, 86, limited ? "Next model ›" : "Next model",
        limited ? FlatButton.Kind.PRIMARY : FlatButton.Kind.NORMAL,
        limited ? "This model hit its rate limit. Click to switch to another model, then press Test connection."
                : "Cycles through well-known models for this provider.", this::cycleModel));
    y += ROW + 2;

    label("API key", left(), y + 6, -6248787, LABEL_W);
    keyField = field(cx, y, cw - 90, 256, cfg.apiKey);
    keyField.setResponder(s -> cfg.apiKey = s.strip());
    keyField.setTooltip(Ui.tip("Click the box and press Ctrl+V, or use Paste. Stored only in your config file."));
    addRenderableWidget(Ui.button(cx + cw - 86, y, 86, "Paste", FlatButton.Kind.NORMAL, null, this::pasteKey));
    y += ROW + 6;

    // Label and active state depend on testing; showStatus rebuilds the widgets, so the button
    // changes when a test starts and when it ends.
    testButton = Ui.button(left(), y, innerWidth(), testing ? "Testing…" : "Test connection",
        FlatButton.Kind.PRIMARY, "Sends one tiny request to check the provider, model and key.", this::testConnection);
    testButton.active = !testing;
    addRenderableWidget(testButton);
    // The panel starts below the test row: 22 pixels for the button plus a 6-pixel gap.
    panelY = y + 22 + 6;

    // Width is capped at 220 and at innerWidth minus 90, which keeps a 10-pixel gap before the
    // 80-wide Done button that shares the footer row.
    if (fixModel != null) {
        addRenderableWidget(Ui.button(left(), footerY(), Math.min(220, innerWidth() - 90),
            "Use " + fixModel + " and retest", FlatButton.Kind.NORMAL, null, this::applyFix));
    }
    addDone();
}

/** Edit box inset by one pixel inside the given area. */
private EditBox field(int x, int y, int w, int max, String value) {
    // Inset by one pixel and 18 high so the box sits inside a 20-pixel row like the buttons beside
    // it.
    EditBox box = new EditBox(font, x + 1, y + 1, w - 2, 18, Component.empty());
    box.setMaxLength(max);
    box.setValue(value == null ? "" : value);
    addRenderableWidget(box);
    return box;
}

private int panelH() {
    // Runs from panelY down to bottom(), but never shorter than 28 pixels, even when the window is
    // too small for that.
    return Math.max(28, bottom() - panelY);
}

private int visibleLines() {
    // Lines that fit after 8 pixels of padding, at least one; a 100-pixel panel gives (100 - 8) /
    // 10 = 9 lines.
    return Math.max(1, (panelH() - 8) / LINE);
}

@Override
protected void drawSurfaces(Canvas c) {
    Theme.box(c, left(), panelY, innerWidth(), panelH(), -15921391, -14473428);
}

@Override
protected void drawExtra(Canvas c, int mouseX, int mouseY) {
    int x = left() + 6;
    int y = panelY + 5;
    // With no status yet, a hint is shown instead; the rate-limit text appears when the current
    // model was recently limited.
    if (status.isEmpty()) {
        if (AiAlert.recentlyRateLimited(AiChatGameSolverClient.CONFIG.model)) {
            c.text("This model hit its rate limit (too much use per minute).", x, y, -2068374);
            c.text("Free plans only allow so much per minute. To fix it:", x, y + LINE, -6248787);
            c.text("1. Click Next model (highlighted) to pick another model.", x, y + LINE * 2, -6248787);
            c.text("2. Press Test connection. Or just wait a minute.", x, y + LINE * 3, -6248787);
        } else {
            c.text("Press Test connection to check your setup.", x, y, -9735815);
        }
        return;
    }
    // Draws only the window of lines starting at statusScroll, stopping at the list end.
    int end = Math.min(status.size(), statusScroll + visibleLines());
    for (int i = statusScroll; i < end; i++) {
        c.text(status.get(i).text, x, y, status.get(i).color);
        y += LINE;
    }
    // Range indicator shown only when lines overflow; 25 lines, 9 visible and statusScroll 3
    // prints "4-12 of 25".
    if (status.size() > visibleLines()) {
        Theme.right(c, (statusScroll + 1) + "-" + end + " of " + status.size(),
            left() + innerWidth() - 6, panelY + panelH() - 12, -9735815);
    }
}

@Override
public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
    // Scrolling is captured only over the panel's vertical span; elsewhere it falls through to the
    // base screen.
    if (mouseY >= panelY && mouseY <= panelY + panelH()) {
        int max = Math.max(0, status.size() - visibleLines());
        // Moves one line per event whatever the wheel amount, up for positive scrollY; with 25
        // lines and 9 visible the index stays within 0 to 16.
        statusScroll = Math.max(0, Math.min(max, statusScroll - (int) Math.signum(scrollY)));
        return true;
    }
    return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
}

private void addWrapped(List<Line> out, String text, int color) {
    // Wraps to the panel width less a 6-pixel margin on each side, adding one Line per wrapped
    // row.
    for (String l : Ui.wrap(font, text, innerWidth() - 12)) out.add(new Line(l, color));
}

private void pasteKey() {
    // Any failure reading the clipboard is swallowed and a blank clipboard is ignored, leaving the
    // key box unchanged.
    try {
        String clip = minecraft.keyboardHandler.getClipboard();
        if (clip != null && !clip.isBlank()) keyField.setValue(clip.strip());
    } catch (Throwable ignored) {
    }
}

private void cycleProvider(Button button) {
    ModConfig cfg = AiChatGameSolverClient.CONFIG;
    // Commits first so an edited URL is stored under the provider being left, before the box is
    // refilled for the new one.
    commitBaseUrl();
    String previous = cfg.provider;
    // indexOf gives -1 for an unlisted provider, so it moves to the first entry.
    cfg.provider = PROVIDERS.get(Math.floorMod(PROVIDERS.indexOf(cfg.provider) + 1, PROVIDERS.size()));
    button.setMessage(Component.literal(cfg.provider));
    baseUrlField.setValue(cfg.effectiveBaseUrl());
    String previousDefault = ModConfig.defaultModelFor(previous);
    // The model is replaced only when blank or still the old provider's default, so a model typed
    // by hand survives the switch.
    if (cfg.model == null || cfg.model.isBlank() || cfg.model.strip().equals(previousDefault)) {
        cfg.model = ModConfig.defaultModelFor(cfg.provider);
        modelField.setValue(cfg.model);
    }
}

private void cycleModel() {
    ModConfig cfg = AiChatGameSolverClient.CONFIG;
    List<String> suggested = ModConfig.suggestedModelsFor(cfg.provider);
    // Without suggestions for this provider the model stays as it is.
    if (suggested.isEmpty()) return;
    // A model not in the list gives index -1, so the first suggestion is chosen.
    int idx = suggested.indexOf(cfg.model == null ? "" : cfg.model.strip());
    cfg.model = suggested.get(Math.floorMod(idx + 1, suggested.size()));
    modelField.setValue(cfg.model);
}

private void applyFix() {
    if (fixModel == null) return;
    AiChatGameSolverClient.CONFIG.model = fixModel;
    modelField.setValue(fixModel);
    // Cleared before retesting so the fix button goes away until a new failure sets it again.
    fixModel = null;
    testConnection();
}

private void commitBaseUrl() {
    ModConfig cfg = AiChatGameSolverClient.CONFIG;
    String v = baseUrlField.getValue().strip();
    // A blank box leaves the stored URL as it is.
    if (v.isEmpty()) return; // keep existing
    switch (cfg.provider) {
        case "ANTHROPIC" -> cfg.anthropicBaseUrl = v;
        case "GROQ" -> cfg.groqBaseUrl = v;
        case "GOOGLE_AI_STUDIO" -> cfg.googleBaseUrl = v;
        case "CUSTOM_OPENAI_COMPATIBLE" -> cfg.customBaseUrl = v;
        // Any other provider value, including OPENAI, writes the OpenAI URL.
        default -> cfg.openaiBaseUrl = v;
    }
}

private void testConnection() {
    ModConfig cfg = AiChatGameSolverClient.CONFIG;
    commitBaseUrl();
    // The key is read from the box again so a value set without the responder is still picked up
    // before testing.
    cfg.apiKey = keyField.getValue().strip();
    testing = true;
    fixModel = null;
    List<Line> lines = new ArrayList<>();
    addWrapped(lines, "Testing " + cfg.provider + ", asking " + cfg.model + " to reply…", -6248787);
    showStatus(lines);
    // The request runs and blocks in an async task, with a timeout of at least 5000 ms even if the
    // config asks for less.
    CompletableFuture
        .supplyAsync(() -> AiProviders.create(cfg)
            .complete(List.of(AiMessage.user("Reply with the single word: OK")), 512, 0.0)
            .orTimeout(Math.max(5_000, cfg.requestTimeoutMs), TimeUnit.MILLISECONDS)
            .join())
        .whenComplete((reply, error) -> {
            // Without a client reference the result is dropped.
            if (minecraft == null) return;
            // Hands the result to the client thread before touching screen fields or widgets.
            minecraft.execute(() -> {
                testing = false;
                List<Line> out = new ArrayList<>();
                if (error != null) {
                    // The deepest cause's message is what diagnose matches against.
                    failure(out, rootMessage(error), cfg);
                } else {
                    out.add(new Line("Connected", -10777105));
                    // The reply is collapsed to one line and cut to 60 characters.
                    addWrapped(out, cfg.provider + " replied: " + abbreviate(reply, 60), -1775895);
                    addWrapped(out, "Model " + cfg.model + " is working. You're all set.", -6248787);
                }
                showStatus(out);
            });
        });
}

private void showStatus(List<Line> lines) {
    status = lines;
    statusScroll = 0;
    // Rebuilding reruns build, so the test button and fix button pick up the new testing and
    // fixModel values.
    rebuildWidgets();
}

/** Translate raw provider errors into lines that say what to do next. */
private void failure(List<Line> out, String message, ModConfig cfg) {
    Diagnosis d = diagnose(message);
    out.add(new Line("Connection failed", -2068374));
    addWrapped(out, message, -6248787);
    // Blank line separating the raw error from the advice.
    out.add(new Line("", -1775895));
    addWrapped(out, d.suggestion, -1775895);
    // A fix is offered only when it differs from the current stripped model, so the same failing
    // model is never suggested.
    if (d.fixModel != null && !d.fixModel.equals(cfg.model == null ? "" : cfg.model.strip())) {
        addWrapped(out, "Or use the button below to switch to " + d.fixModel + " and retest.", -10777105);
        fixModel = d.fixModel;
    }
}

private record Diagnosis(String suggestion, String fixModel) {}

private static Diagnosis diagnose(String raw) {
    // Branches are checked in order and the first match wins, so a message containing both "model"
    // and "not found" is treated as a retired model even if it also mentions 404 or a key.
    String m = raw.toLowerCase(Locale.ROOT);
    boolean modelDead = m.contains("model")
        && (m.contains("does not exist") || m.contains("not found") || m.contains("decommission")
            || m.contains("deprecat") || m.contains("unknown") || m.contains("invalid")
            || m.contains("no longer") || m.contains("unavailable"));
    if (modelDead || (m.contains("404") && m.contains("model"))) {
        return new Diagnosis("This model isn't available on the provider (providers retire models over time). "
            + "Press Next model until the test succeeds, or type a model from the provider's models page.", otherModel());
    }
    if (m.contains("empty completion") || m.contains("finish_reason=length") || m.contains("token cap")) {
        return new Diagnosis("The model used its whole token budget on hidden reasoning before answering. "
            + "Raise Max solve tokens in Answers & typing (1500-3000 for reasoning models), or switch model.", otherModel());
    }
    if (m.contains("401") || m.contains("403") || m.contains("unauthorized") || m.contains("forbidden")
        || m.contains("invalid api key") || m.contains("invalid_api_key") || m.contains("api key")
        || m.contains("authentication") || m.contains("credential")) {
        return new Diagnosis("Your API key was rejected. Copy it again from the provider dashboard "
            + "(keys start with sk- for OpenAI, gsk_ for Groq, AIza for Google) and check that it belongs to the selected provider.", null);
    }
    if (m.contains("429") || m.contains("rate limit") || m.contains("quota") || m.contains("too many requests")) {
        return new Diagnosis("This model hit its rate limit: your AI plan only allows so much use per minute. "
            + "Wait a minute and retest, or switch to another model (each model has its own limit).", otherModel());
    }
    if (m.contains("timeout") || m.contains("timed out") || m.contains("unknownhost") || m.contains("unknown host")
        || m.contains("unresolved") || m.contains("connect") || m.contains("network") || m.contains("socket")) {
        return new Diagnosis("Couldn't reach the provider. Check your internet connection and the Base URL "
            + "(switching provider away and back restores the default).", null);
    }
    if (m.contains("500") || m.contains("502") || m.contains("503") || m.contains("504")
        || m.contains("bad gateway") || m.contains("service unavailable") || m.contains("internal server")) {
        return new Diagnosis("The provider is having problems on their side. Your key and settings are fine; retry in a few minutes.", null);
    }
    if (m.contains("context length") || m.contains("too long") || m.contains("max tokens") || m.contains("maximum")) {
        return new Diagnosis("The request was too large for the model. Lower Context lines in Chat filter, "
            + "or pick a model with a larger context window.", null);
    }
    // Fallback when no keyword matched; no fix model is offered.
    return new Diagnosis("Unrecognized error. The full message is shown above; searching it or checking the provider's status page usually helps.", null);
}

/** First suggested model other than the one being tested, or null. */
private static String otherModel() {
    // Picks the first suggestion that differs from the stripped current model; null when the list
    // is empty or holds only that model.
    String current = AiChatGameSolverClient.CONFIG.model;
    return ModConfig.suggestedModelsFor(AiChatGameSolverClient.CONFIG.provider).stream()
        .filter(s -> !s.equals(current == null ? "" : current.strip()))
        .findFirst()
        .orElse(null);
}

@Override
public void onClose() {
    // Commits the URL and key because neither is otherwise stored on close; super.onClose then
    // saves and reopens the parent screen.
    commitBaseUrl();
    AiChatGameSolverClient.CONFIG.apiKey = keyField.getValue().strip();
    ConfigManager.save(AiChatGameSolverClient.CONFIG);
    super.onClose();
}

private static String abbreviate(String s, int max) {
    // Whitespace runs become single spaces; a 70-character reply becomes its first 60 characters
    // plus an ellipsis.
    String stripped = s == null ? "" : s.strip().replaceAll("\\s+", " ");
    return stripped.length() <= max ? stripped : stripped.substring(0, max) + "…";
}

private static String rootMessage(Throwable error) {
    // Walks to the deepest cause, stopping at a self-referencing cause, and falls back to the
    // class name when there is no message.
    Throwable t = error;
    while (t.getCause() != null && t.getCause() != t) t = t.getCause();
    return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
}
}
