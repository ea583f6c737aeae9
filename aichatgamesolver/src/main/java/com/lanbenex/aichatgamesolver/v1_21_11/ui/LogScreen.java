/*
 * Shows a snapshot of ErrorLog entries, newest first, as wrapped and clipped rows under a time
 * column. build copies the entries into rows, wraps each message to the text column, picks a
 * colour from the entry's level, and records the total height. Rows keep offsets relative to the
 * top of the view, so wheel and paging keys only change scroll and re-clamp it. Clear log empties
 * ErrorLog, resets scroll and calls method_41843.
 */
package com.lanbenex.aichatgamesolver.v1_21_11.ui;

import com.lanbenex.aichatgamesolver.v1_21_11.hud.ErrorLog;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_3675;
import net.minecraft.class_437;

/**
 * A scrollable log of recent {@link ErrorLog} entries, newest first. Entries wrap at
 * the panel width so the full message is visible.
 */
public final class LogScreen extends ThemedScreen {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final int LINE = 10;
    private static final int TIME_W = 52;

    /**
     * y is the row's offset from viewTop before scrolling, not a screen coordinate.
     */
    private record Row(String time, List<String> lines, int color, int y) {
    }

    private final List<Row> rows = new ArrayList<>();
    private double scroll;
    private int contentHeight;

    public LogScreen(class_437 parent) {
        super("Activity log", parent);
    }

    @Override
    protected int preferredWidth() {
        return 460;
    }

    @Override
    protected String subtitle() {
        return "AI failures and pipeline events, newest first.";
    }

    @Override
    protected void build() {
        rows.clear();
        int y = 0;
        // The message column starts TIME_W pixels in and leaves 12px spare on the right.
        int textW = innerWidth() - TIME_W - 12;
        for (ErrorLog.Entry e : ErrorLog.entriesNewestFirst()) {
            List<String> lines = Ui.wrap(this.field_22793, e.message(), textW);
            // Entries whose level is exactly "ERROR" get one colour and all other levels share
            // another.
            int color = "ERROR".equals(e.level()) ? -2068374 : -6248787;
            rows.add(new Row(stamp(e.atMs()), lines, color, y));
            // Rows stack with a 5px gap: a two-line message takes 25px.
            y += lines.size() * LINE + 5;
        }
        contentHeight = y;
        clampScroll();
        this.method_37063(Ui.button(left(), footerY(), 90, "Clear log", FlatButton.Kind.DANGER,
                "Removes every entry. New events will be recorded again.", () -> {
            ErrorLog.clear();
            scroll = 0;
            method_41843();
        }));
        addDone();
    }

    private int viewTop() {
        return top() - 3;
    }

    private int viewHeight() {
        // The view runs from 3px above top() down to bottom().
        return bottom() - viewTop();
    }

    @Override
    protected void drawSurfaces(Canvas c) {
        Theme.box(c, left() - 4, viewTop() - 4, innerWidth() + 8, viewHeight() + 8, -15921391, -14473428);
    }

    @Override
    protected void drawExtra(Canvas c, int mouseX, int mouseY) {
        int x = left();
        int top = viewTop();
        if (rows.isEmpty()) {
            Theme.centered(c, "Nothing logged yet. If an AI request fails, the reason appears here.",
                    x + innerWidth() / 2, top + viewHeight() / 2 - 4, -9735815);
            return;
        }
        c.scissor(x - 3, top - 3, x + innerWidth() + 3, top + viewHeight() + 3);
        for (Row r : rows) {
            int y = top + r.y - (int) scroll;
            // Skips rows that end more than one LINE above the view or start below it.
            if (y + r.lines.size() * LINE < top - LINE || y > top + viewHeight()) {
                continue;
            }
            c.text(r.time, x + 2, y, -9735815);
            int ly = y;
            for (String line : r.lines) {
                c.text(line, x + TIME_W, ly, r.color);
                ly += LINE;
            }
        }
        c.endScissor();
        drawScrollbar(c);
    }

    private void drawScrollbar(Canvas c) {
        int view = viewHeight();
        if (contentHeight <= view) {
            return;
        }
        // Same proportional bar as the list editor: view² / contentHeight, at least 12px,
        // positioned by scroll / (contentHeight − view).
        int barH = Math.max(12, view * view / contentHeight);
        int barY = viewTop() + (int) ((view - barH) * (scroll / (contentHeight - view)));
        int bx = left() + innerWidth() + 1;
        c.fill(bx, barY, bx + 2, barY + barH, -9735815);
    }

    private void clampScroll() {
        scroll = Math.max(0, Math.min(Math.max(0, contentHeight - viewHeight()), scroll));
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double xAmount, double yAmount) {
        // Each wheel unit scrolls three lines, 30px.
        scroll -= yAmount * (LINE * 3.0);
        clampScroll();
        return true;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        int key = class_3675.method_15985(event).method_1444();
        if (key == 266) { // page up
            // Paging moves a view height less 20px, so 20px of the previous page stays visible.
            scroll -= viewHeight() - 20;
        } else if (key == 267) { // page down
            scroll += viewHeight() - 20;
        } else if (key == 268) { // home
            scroll = 0;
        } else if (key == 269) { // end
            // Any huge value works here, since clampScroll pulls it down to the last page.
            scroll = Double.MAX_VALUE;
        } else {
            return super.method_25404(event);
        }
        clampScroll();
        return true;
    }

    private static String stamp(long atMs) {
        // Formats the entry time as HH:mm:ss in the system default time zone.
        return TIME.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(atMs), ZoneId.systemDefault()));
    }
}
