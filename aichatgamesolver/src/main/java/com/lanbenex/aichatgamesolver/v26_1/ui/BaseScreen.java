package com.lanbenex.aichatgamesolver.v26_1.ui;

import com.lanbenex.aichatgamesolver.v26_1.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v26_1.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.v26_1.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Shared frame: panel, header, body, footer. Subclasses add widgets in build(). */
public abstract class BaseScreen extends Screen {

    static final int HEADER = 36;
    static final int FOOTER = 32;
    static final int PAD = 12;
    static final int ROW = 22;

    protected final Screen parent;

    /** Panel bounds, refreshed on every init() so resizes reflow. */
    int px;
    int py;
    int pw;
    int ph;

    private record Text(String text, int x, int y, int color, boolean section, int width) { }

    private final List<Text> texts = new ArrayList<>();

    protected BaseScreen(String title, Screen parent) {
        super(Component.literal(title));
        this.parent = parent;
    }

    /** Preferred panel width. */
    protected int preferredWidth() {
        return 380;
    }

    /** Preferred panel height; the panel never exceeds the screen. */
    protected int preferredHeight() {
        // MAX_VALUE lets init() size the panel to the screen height minus 16.
        return Integer.MAX_VALUE;
    }

    /** One line under the title. Empty to omit. */
    protected String subtitle() {
        return "";
    }

    protected int subtitleColor() {
        return 0xFF6B7179;
    }

    @Override
    protected final void init() {
        // init() also runs on resize and rebuild; clearing avoids drawing every label twice.
        texts.clear();
        // Leaves at least 8 px on each side, e.g. a 300-wide window gives pw 284 and px 8.
        pw = Math.min(preferredWidth(), this.width - 16);
        ph = Math.min(preferredHeight(), this.height - 16);
        px = (this.width - pw) / 2;
        py = (this.height - ph) / 2;
        build();
    }

    /** Create widgets and register texts for the current panel geometry. */
    protected abstract void build();

    void drawBackground(Canvas c) {
        Theme.panel(c, this);
        drawSurfaces(c);
    }

    protected void drawSurfaces(Canvas c) {
    }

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

    protected void drawExtra(Canvas c, int mouseX, int mouseY) {
    }

    /** Content column left x and width. */
    protected int left() {
        return px + PAD;
    }

    protected int innerWidth() {
        return pw - PAD * 2;
    }

    /** y where the first row starts, below the header. */
    protected int top() {
        return py + HEADER + 9;
    }

    /** y where content should end, above the footer. */
    protected int bottom() {
        return py + ph - FOOTER - 6;
    }

    protected int footerY() {
        return py + ph - FOOTER + 6;
    }

    protected int col(int index) {
        // Two columns with an 8 px gap, e.g. innerWidth 356 gives half 174 and col(1) at left() +
        // 182.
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

    /** Group heading. Returns the y for the row under the heading. */
    protected int section(String title, int y) {
        texts.add(new Text(title, left(), y, 0xFF6B7179, true, innerWidth()));
        // Callers place the next row at the returned y.
        return y + 13;
    }

    protected FlatButton addDone() {
        return addRenderableWidget(Ui.button(px + pw - PAD - 80, footerY(), 80, "Done",
                FlatButton.Kind.PRIMARY, null, this::onClose));
    }

    @Override
    public void onClose() {
        // Saves before leaving; subclasses that copy field values into the config must do so
        // before calling this.
        ConfigManager.save(AiChatGameSolverClient.CONFIG);
        if (this.minecraft != null) {
            // Returns to the parent screen instead of closing to the game.
            ScreenCompat.open(this.minecraft, this.parent);
        } else {
            super.onClose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        // False keeps the game running while the settings are open.
        return false;
    }

}
