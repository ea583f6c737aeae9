/*
 * Shows the entries from ErrorLog as a scrolling list of time-stamped, wrapped lines, with a title
 * above and a Clear/Done button row below. Scrolling changes only the scroll offset and then calls
 * rebuildWidgets. init then places every entry again from that offset, adds widgets only for
 * entries near the view, and records totalHeight. clampScroll bounds the offset using the
 * totalHeight from the latest init, so each handler clamps before it rebuilds. Closing returns to
 * the parent screen.
 */
package com.lanbenex.aichatgamesolver.ui;

import com.lanbenex.aichatgamesolver.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.hud.ErrorLog;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** View of {@link ErrorLog}: newest entries first, wrapped so long messages aren't cut off. */
public final class LogScreen extends Screen {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * Y of the first entry at scroll 0, and the top of the band that counts as visible.
     */
    private static final int TOP = 40;
    private static final int LINE_HEIGHT = 10;
    private static final int ENTRY_GAP = 2;

    private final Screen parent;
    /**
     * Pixel offset of the list. It stays between 0 and totalHeight minus the view height, and it
     * survives rebuilds because init reads it but never changes it.
     */
    private double scroll;
    /**
     * Summed height of every entry from the latest init, or 0 when the log is empty.
     */
    private int totalHeight;

    public LogScreen(Screen parent) {
        super(Component.literal("AI ChatGame Solver — Error & Activity Log"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        addRenderableWidget(new StringWidget(0, 12, this.width, 20,
                Component.literal("§6§lError & Activity Log §r§7— newest first"), this.font));

        // Each button gets half the width less margins, capped at 98. At width 320 that is 98, so
        // Clear spans x 58 to 156 and Done starts at 164.
        int half = Math.min(98, (this.width - 12) / 2);
        addRenderableWidget(Button.builder(Component.literal("§cClear log"), b -> {
            // Scroll is reset before the rebuild so the offset cannot point past the now empty
            // list.
            ErrorLog.clear();
            scroll = 0;
            rebuildWidgets();
        }).bounds(this.width / 2 - half - 4, this.height - 28, half, 20)
                .tooltip(Ui.tip("Removes every entry from the log. Errors from future rounds will be recorded again."))
                .build());
        addRenderableWidget(Ui.nav(this.width / 2 + 4, this.height - 28, half, "Done", null, this::onClose));

        int bottom = this.height - 34;               // just above Clear/Done
        // Height of the band between TOP and the buttons. clampScroll computes the same value
        // again.
        int view = bottom - TOP;
        int maxWidth = this.width - 24;
        List<ErrorLog.Entry> entries = ErrorLog.entriesNewestFirst();

        if (entries.isEmpty()) {
            addRenderableWidget(new StringWidget(0, TOP + 4, this.width, LINE_HEIGHT,
                    Component.literal("§8No entries yet. If an AI request ever fails, the reason shows up here."),
                    this.font));
            totalHeight = 0;
            return;
        }

        // The first entry sits above TOP by the scroll offset, so a scroll of 40 starts it 40 px
        // above the band.
        int y = TOP - (int) scroll;
        int total = 0;
        for (ErrorLog.Entry e : entries) {
            String color = "ERROR".equals(e.level()) ? "§c" : "§7";
            String text = color + stamp(e.atMs()) + "  " + e.message();
            // Height comes from the line count wrapped at the widget's own width. Three lines give
            // 3 * 10 + 2 = 32 px.
            int lines = Ui.wrap(this.font, text, maxWidth).size();
            int h = lines * LINE_HEIGHT + ENTRY_GAP;
            total += h;
            // An entry partly inside the band is added whole. Entries wholly above TOP or below
            // bottom get no widget but still add to the total.
            boolean roughlyVisible = y + h >= TOP && y <= bottom;
            if (roughlyVisible) {
                MultiLineTextWidget w = new MultiLineTextWidget(Component.literal(text), this.font)
                        .setMaxWidth(maxWidth);
                w.setPosition(12, y);
                addRenderableWidget(w);
            }
            y += h;
        }
        totalHeight = total;
        // The hint appears only when the content is taller than the band.
        if (totalHeight > view) {
            addRenderableWidget(new StringWidget(0, bottom + 2, this.width, LINE_HEIGHT,
                    Component.literal("§8scroll with the mouse wheel"), this.font));
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double xAmount, double yAmount) {
        // A positive yAmount (wheel up) lowers the offset, moving toward the newest entries, at 40
        // px per notch.
        scroll -= yAmount * 40;
        clampScroll();
        rebuildWidgets();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        switch (event.key()) {
            case GLFW.GLFW_KEY_PAGE_UP -> {
                scroll -= 120;
                clampScroll();
                rebuildWidgets();
                return true;
            }
            case GLFW.GLFW_KEY_PAGE_DOWN -> {
                scroll += 120;
                clampScroll();
                rebuildWidgets();
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                // No clamp is needed here because 0 is always in range.
                scroll = 0;
                rebuildWidgets();
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                // Jumps to the largest offset. The clamp reduces MAX_VALUE to totalHeight minus
                // the view height.
                scroll = Integer.MAX_VALUE;
                clampScroll();
                rebuildWidgets();
                return true;
            }
            default -> {
                return super.keyPressed(event);
            }
        }
    }

    private void clampScroll() {
        // Must stay equal to bottom minus TOP in init, or the last entries become unreachable or
        // overscrolled.
        int view = this.height - 34 - TOP;
        double max = Math.max(0, totalHeight - view);
        scroll = Math.max(0, Math.min(max, scroll));
    }

    private static String stamp(long atMs) {
        // Formats in the system default time zone as a 24-hour time.
        return TIME.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(atMs), ZoneId.systemDefault()));
    }

    @Override
    public void onClose() {
        // With no client reference, it falls back to the default close behaviour.
        if (this.minecraft != null) {
            ScreenCompat.open(this.minecraft, this.parent);
        } else {
            super.onClose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the log is open.
        return false;
    }
}
