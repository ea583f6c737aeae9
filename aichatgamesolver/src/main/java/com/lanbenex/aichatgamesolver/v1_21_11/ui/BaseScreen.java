/*
 * Provides the frame that every settings screen builds on. At init it sizes and centers a panel
 * from the preferred size and the window, then calls the subclass's build(), which adds widgets
 * and queues labels and headings through label() and section(). drawBackground paints the panel
 * and then drawSurfaces; drawContent draws the queued texts in insertion order and then drawExtra.
 * All positions derive from px, py, pw and ph, and closing saves the config and returns to the
 * parent screen.
 */
package com.lanbenex.aichatgamesolver.v1_21_11.ui;

import com.lanbenex.aichatgamesolver.v1_21_11.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v1_21_11.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.v1_21_11.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_437;

/**
 * Shared frame for every screen: a panel with a title bar, subtitle, and footer,
 * and a two-column grid of labeled controls below.
 *
 * <p>Labels and section headings added while building are queued and drawn by
 * {@link #drawContent(Canvas, int, int)}.
 */
public abstract class BaseScreen extends class_437 {
    /**
     * A queued label or heading; section marks a heading, and width bounds the space the text may
     * use.
     */
    private record Text(String text, int x, int y, int color, boolean section, int width) {
    }

    protected final class_437 parent;
    /**
     * Cleared at every init so a rebuild does not queue the same labels twice.
     */
    private final List<Text> texts = new ArrayList<>();

    protected BaseScreen(String title, class_437 parent) {
        super(class_2561.method_43470(title));
        this.parent = parent;
    }

    /** Preferred panel size; clamped to the window. */
    protected int preferredWidth() {
        return 380;
    }

    protected int preferredHeight() {
        // Integer.MAX_VALUE means the panel fills the window height, since init takes the smaller
        // of this and the window minus 16.
        return Integer.MAX_VALUE;
    }

    protected String subtitle() {
        return "";
    }

    protected int subtitleColor() {
        return -9735815;
    }

    @Override
    protected final void method_25426() {
        texts.clear();
        // Keeps 8 pixels of margin on each side and centers the panel. Example: a 300-wide window
        // with preferredWidth 380 gives pw 284 and px 8.
        pw = Math.min(preferredWidth(), field_22789 - 16);
        ph = Math.min(preferredHeight(), field_22790 - 16);
        px = (field_22789 - pw) / 2;
        py = (field_22790 - ph) / 2;
        build();
    }

    protected abstract void build();

    void drawBackground(Canvas c) {
        Theme.panel(c, this);
        drawSurfaces(c);
    }

    /** Panels/backgrounds drawn together with the screen background. */
    protected void drawSurfaces(Canvas c) {
    }

    void drawContent(Canvas c, int mouseX, int mouseY) {
        for (Text t : texts) {
            if (t.section) {
                Theme.section(c, t.text, t.x, t.y, t.width);
            } else {
                // Plain labels are trimmed to their width so long text cannot run past its column.
                c.text(Theme.trim(c.font(), t.text, t.width), t.x, t.y, t.color);
            }
        }
        drawExtra(c, mouseX, mouseY);
    }

    /** Extra drawing (e.g. live results) after the queued labels. */
    protected void drawExtra(Canvas c, int mouseX, int mouseY) {
    }

    // Panel geometry, set when the screen is initialized
    int px;
    int py;
    int pw;
    int ph;

    static final int HEADER = 36;
    static final int FOOTER = 32;
    static final int PAD = 12;
    static final int ROW = 22;

    protected int left() {
        return px + PAD;
    }

    protected int innerWidth() {
        return pw - PAD * 2;
    }

    protected int top() {
        // Content starts 9 pixels below the 36-pixel header.
        return py + HEADER + 9;
    }

    protected int bottom() {
        return py + ph - FOOTER - 6;
    }

    protected int footerY() {
        return py + ph - FOOTER + 6;
    }

    /** X of a control column; {@code index} 0 = left, 1 = right. */
    protected int col(int index) {
        // Example: innerWidth 356 gives half 174, so col(1) is left() + 182, leaving an 8-pixel
        // gutter between the columns.
        return left() + index * (half() + 8);
    }

    protected int half() {
        return (innerWidth() - 8) / 2;
    }

    protected void label(String text, int x, int y, int color, int width) {
        texts.add(new Text(text, x, y, color, false, width));
    }

    protected void label(String text, int x, int y, int color) {
        label(text, x, y, color, innerWidth());
    }

    /** Section heading; returns the y for the first control beneath it. */
    protected int section(String title, int y) {
        texts.add(new Text(title, left(), y, -9735815, true, innerWidth()));
        // Controls begin 13 pixels below the heading's y.
        return y + 13;
    }

    protected FlatButton addDone() {
        // Placed right-aligned in the footer, 80 wide, and wired to the screen's close handler.
        return (FlatButton) method_37063(Ui.button(px + pw - PAD - 80,
                footerY(), 80, "Done", FlatButton.Kind.PRIMARY, null,
                this::method_25419));
    }

    @Override
    public void method_25419() {
        // Saves before leaving, so every subclass persists its edits on close; with no field_22787
        // it falls back to the superclass close.
        ConfigManager.save(AiChatGameSolverClient.CONFIG);
        if (field_22787 != null) {
            ScreenCompat.open(field_22787, parent);
        } else {
            super.method_25419();
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
