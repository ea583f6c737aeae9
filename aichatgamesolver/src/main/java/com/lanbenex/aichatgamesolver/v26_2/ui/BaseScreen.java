/*
 * Provides a centered panel shell that each settings screen fills in by overriding build(). init()
 * sizes and centers the panel for the current window, clears the queued text and calls build().
 * build() places widgets with the geometry helpers and queues labels and headings. Drawing then
 * runs in two passes: the panel and surfaces first, and then the queued text and drawExtra() on
 * top. Closing always saves the shared config and returns to the parent screen.
 */
package com.lanbenex.aichatgamesolver.v26_2.ui;

import com.lanbenex.aichatgamesolver.v26_2.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v26_2.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.v26_2.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Common shell for the mod's settings screens: one centered panel with a header,
 * a body where the widgets live, and a footer holding the Done button.
 */
public abstract class BaseScreen extends Screen {

    /**
     * Pixel heights of the header and footer strips, the padding inside the panel, and a standard
     * row step.
     */
    static final int HEADER = 36;
    static final int FOOTER = 32;
    static final int PAD = 12;
    static final int ROW = 22;

    /** One piece of text, drawn by {@link #drawContent}. */
    private record Text(String text, int x, int y, int color, boolean section, int width) {
    }

    protected final Screen parent;
    /**
     * Panel position and size in screen pixels, recomputed on every init().
     */
    int px;
    int py;
    int pw;
    int ph;

    /**
     * Text queued by label() and section() during build(); init() clears it first so a resize or
     * rebuild doesn't draw every label twice.
     */
    private final List<Text> texts = new ArrayList<>();

    protected BaseScreen(String title, Screen parent) {
        super(Component.literal(title));
        this.parent = parent;
    }

    /** Panel width. Override to make a screen wider than the default. */
    protected int preferredWidth() {
        return 380;
    }

    /** Panel height. Defaults to filling the available space. */
    protected int preferredHeight() {
        // Integer.MAX_VALUE is cut down to the window height minus 16 in init(), which makes the
        // panel fill the window by default.
        return Integer.MAX_VALUE;
    }

    /** One line of muted explanation under the title. */
    protected String subtitle() {
        return "";
    }

    protected int subtitleColor() {
        return 0xFF6B7179;
    }

    @Override
    protected final void init() {
        texts.clear();
        // Each dimension takes the preferred size but keeps an 8 px margin on each side; e.g. a
        // 320 px window with a preferred width of 400 gives pw 304 and px 8.
        pw = Math.min(preferredWidth(), width - 16);
        ph = Math.min(preferredHeight(), height - 16);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        build();
    }

    /** Lay out the body. Panel geometry is available and {@link #texts} is empty. */
    protected abstract void build();

    /** Draw the panel and the screen's surfaces. */
    void drawBackground(Canvas c) {
        Theme.panel(c, this);
        drawSurfaces(c);
    }

    /** Surfaces drawn behind the text. */
    protected void drawSurfaces(Canvas c) {
    }

    /** Draws the queued labels and section headings, then the screen's extra content. */
    void drawContent(Canvas c, int mouseX, int mouseY) {
        for (Text t : texts) {
            if (t.section) {
                Theme.section(c, t.text, t.x, t.y, t.width);
            } else {
                // Plain labels are cut to their width, so long text can't spill past its column.
                c.text(Theme.trim(c.font(), t.text, t.width), t.x, t.y, t.color);
            }
        }
        drawExtra(c, mouseX, mouseY);
    }

    /** Screen-specific content drawn after the labels (status lines, previews, tips). */
    protected void drawExtra(Canvas c, int mouseX, int mouseY) {
    }

    /** Queue a line of text, cut to {@code width}. */
    protected void label(String text, int x, int y, int color, int width) {
        texts.add(new Text(text, x, y, color, false, width));
    }

    protected void label(String text, int x, int y, int color) {
        label(text, x, y, color, innerWidth());
    }

    /** A muted heading across the body; returns the y of the first widget below it. */
    protected int section(String title, int y) {
        texts.add(new Text(title, left(), y, 0xFF6B7179, true, innerWidth()));
        // The first widget goes 13 px below the heading's y.
        return y + 13;
    }

    // Body geometry.

    protected int left() {
        // All body geometry derives from the panel box: top() is 45 px below the panel top,
        // bottom() is 38 px above its base, and footerY() is 26 px above its base.
        return px + PAD;
    }

    protected int innerWidth() {
        return pw - PAD * 2;
    }

    /** Top of the body, below the header. */
    protected int top() {
        return py + HEADER + 9;
    }

    /** Bottom of the body, above the footer. */
    protected int bottom() {
        return py + ph - FOOTER - 6;
    }

    /** Y of the button row inside the footer. */
    protected int footerY() {
        return py + ph - FOOTER + 6;
    }

    /** X of column {@code index} in a two-column layout. */
    protected int col(int index) {
        // The columns are split by an 8 px gap; e.g. an inner width of 356 gives half() 174, and
        // column 1 starts at left + 182.
        return left() + index * (half() + 8);
    }

    protected int half() {
        return (innerWidth() - 8) / 2;
    }

    // Widgets every screen wants.

    /** The footer's Done button. */
    protected FlatButton addDone() {
        // The Done button is 80 px wide and sits flush with the right padding on the footer row.
        return addRenderableWidget(Ui.button(px + pw - PAD - 80, footerY(), 80, "Done",
                FlatButton.Kind.PRIMARY, null, this::onClose));
    }

    @Override
    public void onClose() {
        // The config is saved every time a screen closes, so edits persist even when only Done was
        // pressed.
        ConfigManager.save(AiChatGameSolverClient.CONFIG);
        if (minecraft != null) {
            ScreenCompat.open(minecraft, parent);
        } else {
            super.onClose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false means opening these screens doesn't pause the game.
        return false;
    }
}
