package com.lanbenex.aichatgamesolver.v26_3.ui;

import com.lanbenex.aichatgamesolver.v26_3.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v26_3.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.v26_3.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Screen laid out inside a panel rectangle centered on the current window.
 *
 * <p>Labels are plain text drawn onto the canvas, not widgets. {@link #init} sizes the panel from
 * {@link #preferredWidth()} and {@link #preferredHeight()}, capped to the window, centers it,
 * clears previous labels and calls {@link #build}; this runs again on every resize or rebuild.
 */
public abstract class BaseScreen extends Screen {

static final int HEADER = 36; // header height
static final int FOOTER = 32; // footer height
static final int PAD = 12;
static final int ROW = 22; // control height plus one uniform gap

protected final Screen parent;

int px;
int py;
int pw;
int ph;

private record Text(String text, int x, int y, int color, boolean section, int width) {}

private final List<Text> texts = new ArrayList<>();

protected BaseScreen(String title, Screen parent) {
    super(Component.literal(title));
    this.parent = parent;
}

/** Width the screen wants at most; silently capped to the window. */
protected int preferredWidth() {
    return 380;
}

/** Height the panel wants at most; silently capped to the window. Override for long screens. */
protected int preferredHeight() {
    // Integer.MAX_VALUE means "as tall as the window allows".
    return Integer.MAX_VALUE;
}

protected String subtitle() {
    return "";
}

protected int subtitleColor() {
    return -9735815;
}

@Override
protected final void init() {
    // init runs again on every resize or rebuild. Without clearing, labels would pile up.
    texts.clear();
    // Keeps an 8 px margin on each side: a 300 px window with preferred 380 gives pw 284, px 8.
    pw = Math.min(preferredWidth(), width - 16);
    ph = Math.min(preferredHeight(), height - 16);
    px = (width - pw) / 2;
    py = (height - ph) / 2;
    build();
}

/** Create every widget. Runs after layout is computed. */
protected abstract void build();

/** Panel backdrop, then screen-specific surfaces. */
void drawBackground(Canvas c) {
    Theme.panel(c, this);
    drawSurfaces(c);
}

/** Optional raw surfaces (result cards, log boxes) drawn above the panel, beneath the text. */
protected void drawSurfaces(Canvas c) {
}

/** Labels and section captions, truncated (never wrapped) to their column. */
void drawContent(Canvas c, int mouseX, int mouseY) {
    for (Text t : texts) {
        if (t.section) {
            Theme.section(c, t.text, t.x, t.y, t.width);
        } else {
            c.text(Theme.trim(c.font(), t.text, t.width), t.x, t.y, t.color);
        }
    }
    drawExtra(c, mouseX, mouseY);
}

/** Extra per-frame drawing after the labels. */
protected void drawExtra(Canvas c, int mouseX, int mouseY) {
}

// ---- Layout coordinates, all derived from the panel rectangle --------------------------

protected int left() {
    return px + PAD;
}

protected int innerWidth() {
    return pw - PAD * 2;
}

/** First field row of an uninterrupted form stack. */
protected int top() {
    return py + HEADER + 9;
}

/** Bottom edge free for content above the footer. */
protected int bottom() {
    // Content stops 6 px above the footer band.
    return py + ph - FOOTER - 6;
}

/** Footer button row. */
protected int footerY() {
    return py + ph - FOOTER + 6;
}

/** Left edge of two-column grids. */
protected int col(int index) {
    // Columns are separated by an 8 px gutter: innerWidth 356 gives half 174 and col(1) = left +
    // 182.
    return left() + index * (half() + 8);
}

/** Width of one grid column. */
protected int half() {
    return (innerWidth() - 8) / 2;
}

/** Queues a text label, truncated to the given width when drawn. */
protected void label(String text, int x, int y, int color, int width) {
    texts.add(new Text(text, x, y, color, false, width));
}

protected void label(String text, int x, int y, int color) {
    label(text, x, y, color, innerWidth());
}

/** Group heading with a divider; returns y for the first row below it. */
protected int section(String title, int y) {
    texts.add(new Text(title, left(), y, -9735815, true, innerWidth()));
    // Rows under a heading start 13 px below it.
    return y + 13;
}

/** Done button anchored bottom-right. */
protected FlatButton addDone() {
    // 80 px wide, right edge aligned with the inner padding.
    return addRenderableWidget(Ui.button(px + pw - PAD - 80, footerY(), 80, "Done",
        FlatButton.Kind.PRIMARY, null, this::onClose));
}

@Override
public void onClose() {
    // Every close saves the config, then returns to the parent screen. Without a client it falls
    // back to the default close.
    ConfigManager.save(AiChatGameSolverClient.CONFIG);
    if (minecraft != null) ScreenCompat.open(minecraft, parent);
    else super.onClose();
}

@Override
public boolean isPauseScreen() {
    // Opening these screens does not pause the game.
    return false;
}
}
