/*
 * Shows the error log as a scrollable list, newest first, each entry as a local time stamp beside
 * its word-wrapped message, with ERROR entries in their own colour. build lays the rows out once,
 * with y measured from the top of the view, and drawing subtracts scroll. Scrolling by wheel or
 * keys therefore only clamps the offset and never rebuilds widgets. Clearing empties the log and
 * rebuilds, which then reads the empty log.
 */
package com.lanbenex.aichatgamesolver.v26_3.ui;

import com.mojang.blaze3d.platform.InputConstants;
import com.lanbenex.aichatgamesolver.v26_3.hud.ErrorLog;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

public final class LogScreen extends ThemedScreen {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
	private static final int LINE = 10;
	private static final int TIME_W = 52;

	private final List<Row> rows = new ArrayList<>();
	private double scroll;
	private int contentHeight;

	public LogScreen(Screen parent) {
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
		// Messages wrap to the width left after the fixed time column, less a 12-pixel margin.
		int textW = innerWidth() - TIME_W - 12;
		for (ErrorLog.Entry e : ErrorLog.entriesNewestFirst()) {
			List<String> lines = Ui.wrap(font, e.message(), textW);
			int color = "ERROR".equals(e.level()) ? 0xFFE0706A : 0xFFA0A6AD;
			rows.add(new Row(stamp(e.atMs()), lines, color, y));
			// Rows stack with a five-pixel gap, so a two-line message takes 25 pixels.
			y += lines.size() * LINE + 5;
		}
		contentHeight = y;
		clampScroll();

		addRenderableWidget(Ui.button(left(), footerY(), 90, "Clear log", FlatButton.Kind.DANGER,
				"Removes every entry. New events will be recorded again.", () -> {
					ErrorLog.clear();
					scroll = 0;
					rebuildWidgets();
				}));
		addDone();
	}

	private int viewTop() {
		return top() - 3;
	}

	private int viewHeight() {
		// The view reaches all the way down to bottom(), as this screen has no input row beneath
		// it.
		return bottom() - viewTop();
	}

	@Override
	protected void drawSurfaces(Canvas c) {
		Theme.box(c, left() - 4, viewTop() - 4, innerWidth() + 8, viewHeight() + 8, 0xFF0D0F11, 0xFF23272C);
	}

	@Override
	protected void drawExtra(Canvas c, int mouseX, int mouseY) {
		int x = left();
		int top = viewTop();
		if (rows.isEmpty()) {
			Theme.centered(c, "Nothing logged yet. If an AI request fails, the reason appears here.",
					x + innerWidth() / 2, top + viewHeight() / 2 - 4, 0xFF6B7179);
			return;
		}
		c.scissor(x - 3, top - 3, x + innerWidth() + 3, top + viewHeight() + 3);
		for (Row r : rows) {
			int y = top + r.y - (int) scroll;
			// Rows wholly above the view, allowing one line of slack, or below it are skipped.
			if (y + r.lines.size() * LINE < top - LINE || y > top + viewHeight()) continue;
			c.text(r.time, x + 2, y, 0xFF6B7179);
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
		// No bar when everything fits, which also keeps the division below from reaching zero.
		if (contentHeight <= view) return;
		int barH = Math.max(12, view * view / contentHeight);
		int barY = viewTop() + (int) ((view - barH) * (scroll / (contentHeight - view)));
		int bx = left() + innerWidth() + 1;
		c.fill(bx, barY, bx + 2, barY + barH, 0xFF6B7179);
	}

	private void clampScroll() {
		scroll = Math.max(0, Math.min(Math.max(0, contentHeight - viewHeight()), scroll));
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double xAmount, double yAmount) {
		// 30 pixels per wheel step, then clamped.
		scroll -= yAmount * 30;
		clampScroll();
		return true;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		int key = InputConstants.getKey(event).getValue();
		// Page up, page down, home and end
		if (key == 75) scroll -= viewHeight() - 20;
		else if (key == 78) scroll += viewHeight() - 20;
		else if (key == 74) scroll = 0;
		else if (key == 77) scroll = Double.MAX_VALUE;
		else return super.keyPressed(event);
		// A page step moves the view height less 20 pixels, so 20 pixels of the old page stay
		// visible; Double.MAX_VALUE is clamped to the last page.
		clampScroll();
		return true;
	}

	private static String stamp(long atMs) {
		// Converts epoch milliseconds into the system time zone and keeps only hours, minutes and
		// seconds.
		return TIME.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(atMs), ZoneId.systemDefault()));
	}

	/**
	 * y is the row's offset from the top of the view before scrolling.
	 */
	private record Row(String time, List<String> lines, int color, int y) {
	}
}
