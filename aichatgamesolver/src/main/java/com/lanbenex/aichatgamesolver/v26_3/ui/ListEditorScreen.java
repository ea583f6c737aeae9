/*
 * Lets the user add, edit and delete strings in the list it is handed, changing that list in place
 * so the caller sees each change. Every change, and any scroll that moves the view, goes through
 * rebuildWidgets, which runs build. layoutEntries wraps each item and gives it a content-space y,
 * clampScroll bounds the offset, and Edit and Delete buttons are created only for rows whose
 * buttons fit inside the list area. The input text lives in draft and the row being edited in
 * editing (-1 when adding), so both survive those rebuilds.
 */
package com.lanbenex.aichatgamesolver.v26_3.ui;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class ListEditorScreen extends ThemedScreen {
	private static final int MAX_LENGTH = 1000;
	private static final int LINE = 10;
	private static final int BTN_W = 40;

	private final String hint;
	private final List<String> items;
	private EditBox field;
	/**
	 * Index into items of the entry being edited, or -1 while the field adds new entries; the
	 * subtitle, field width, hint and action label all switch on it.
	 */
	private int editing = -1;
	private String draft = "";

	/**
	 * Pixel offset of the list contents, kept between 0 and contentHeight minus the visible height
	 * by clampScroll.
	 */
	private double scroll;
	private int contentHeight;

	private final List<Entry> entries = new ArrayList<>();

	public ListEditorScreen(Screen parent, String title, String hint, List<String> items) {
		super(title, parent);
		this.hint = hint;
		this.items = items;
	}

	@Override
	protected int preferredWidth() {
		return 420;
	}

	@Override
	protected String subtitle() {
		return editing >= 0 ? "Editing entry " + (editing + 1) + ". Change it below, then press Save." : hint;
	}

	@Override
	protected int subtitleColor() {
		return editing >= 0 ? 0xFF5B8DEF : 0xFF6B7179;
	}

	private int listTop() {
		return top() - 3;
	}

	private int listBottom() {
		return bottom() - 20 - 8;
	}

	private int textWidth() {
		return innerWidth() - BTN_W * 2 - 16;
	}

	@Override
	protected void build() {
		layoutEntries();
		clampScroll();

		int bx = left() + innerWidth() - BTN_W * 2 - 4;
		for (Entry e : entries) {
			int y = e.y - (int) scroll;
			// Buttons are vertically centred in their row and only created when the whole 20-pixel
			// button lies between listTop and listBottom; a 24-pixel row puts them 2 pixels below
			// its top.
			if (y + (e.height - 20) / 2 < listTop() || y + (e.height - 20) / 2 + 20 > listBottom()) continue;
			// Copied into a local so each lambda keeps its own row index.
			int index = e.index;
			FlatButton edit = Ui.button(bx, y + (e.height - 20) / 2, BTN_W, "Edit", FlatButton.Kind.NORMAL, null, () -> {
				editing = index;
				draft = items.get(index);
				rebuildWidgets();
			});
			addRenderableWidget(edit);
			// Deleting shifts later items down by one, so an edit in progress on a later row is
			// moved back and still points at the same string: editing 3 and deleting 1 leaves
			// editing at 2. Deleting the edited row itself ends the edit.
			addRenderableWidget(Ui.button(bx + BTN_W + 4, y + (e.height - 20) / 2, BTN_W, "Delete", FlatButton.Kind.DANGER, null, () -> {
				items.remove(index);
				if (editing == index) {
					editing = -1;
					draft = "";
				} else if (editing > index) {
					editing--;
				}
				rebuildWidgets();
			}));
		}

		int iy = bottom() - 20;
		int actionW = 56;
		// Leaves room for the Save/Add button and, while editing, a Cancel button too; with an
		// inner width of 400 the field is 340 wide when adding and 280 when editing.
		int fieldW = innerWidth() - actionW - 4 - (editing >= 0 ? actionW + 4 : 0);
		field = new EditBox(font, left() + 1, iy + 1, fieldW - 2, 18, Component.literal("Entry"));
		field.setMaxLength(MAX_LENGTH);
		// The box is recreated on each rebuild, so its text is restored from draft and the
		// responder copies every keystroke back.
		field.setValue(draft);
		field.setResponder(s -> draft = s);
		field.setHint(Component.literal(editing >= 0 ? "Entry text" : "Type a new entry, then press Enter"));
		addRenderableWidget(field);
		setInitialFocus(field);

		int ax = left() + fieldW + 4;
		addRenderableWidget(Ui.button(ax, iy, actionW, editing >= 0 ? "Save" : "Add", FlatButton.Kind.PRIMARY,
				editing >= 0 ? "Saves the changed entry." : "Adds the entry. Duplicates are ignored.", this::commit));
		if (editing >= 0) {
			addRenderableWidget(Ui.button(ax + actionW + 4, iy, actionW, "Cancel", FlatButton.Kind.NORMAL, null, () -> {
				editing = -1;
				draft = "";
				rebuildWidgets();
			}));
		}

		label(items.size() == 1 ? "1 entry" : items.size() + " entries", left(), footerY() + 6, 0xFF6B7179,
				innerWidth() - 90);
		addDone();
	}

	private void layoutEntries() {
		entries.clear();
		int y = listTop();
		for (int i = 0; i < items.size(); i++) {
			List<String> lines = Ui.wrap(font, items.get(i), textWidth());
			// Each row is ten pixels per wrapped line plus eight of padding, but at least 24 so
			// the buttons fit: one line gives 24, three lines give 38.
			int h = Math.max(24, lines.size() * LINE + 8);
			entries.add(new Entry(i, lines, y, h));
			y += h;
		}
		// The stacked height of all rows, used for the scroll limit and the scrollbar.
		contentHeight = y - listTop();
	}

	@Override
	protected void drawSurfaces(Canvas c) {
		int x = left();
		int top = listTop();
		int bottom = listBottom();
		Theme.box(c, x - 4, top - 4, innerWidth() + 8, (bottom - top) + 8, 0xFF0D0F11, 0xFF23272C);
		c.scissor(x - 3, top - 3, x + innerWidth() + 3, bottom + 3);
		for (Entry e : entries) {
			int y = e.y - (int) scroll;
			// Rows entirely outside the list area, allowing four pixels of slack, are skipped.
			if (y + e.height < top - 4 || y > bottom + 4) continue;
			if (e.index == editing) c.fill(x - 3, y, x + innerWidth() + 3, y + e.height, 0x405B8DEF);
			// A divider is drawn under every row except the last.
			if (e.index < items.size() - 1) c.fill(x, y + e.height - 1, x + innerWidth(), y + e.height, 0xFF23272C);
		}
		c.endScissor();
	}

	@Override
	protected void drawExtra(Canvas c, int mouseX, int mouseY) {
		int x = left();
		int top = listTop();
		int bottom = listBottom();
		if (items.isEmpty()) {
			Theme.centered(c, "No entries yet. Type one below and press Enter.", x + innerWidth() / 2,
					top + ((bottom - top) / 2) - 4, 0xFF6B7179);
			return;
		}
		c.scissor(x - 3, top - 3, x + innerWidth() + 3, bottom + 3);
		for (Entry e : entries) {
			int y = e.y - (int) scroll;
			if (y + e.height < top - 4 || y > bottom + 4) continue;
			// Centres the wrapped lines in the row: a 24-pixel row with one line starts its text 8
			// pixels down.
			int ty = y + (e.height - e.lines.size() * LINE) / 2 + 1;
			for (String line : e.lines) {
				c.text(line, x + 4, ty, 0xFFE4E6E9);
				ty += LINE;
			}
		}
		c.endScissor();

		int view = bottom - top;
		if (contentHeight > view) {
			// The thumb is sized by the visible fraction with a 12-pixel minimum, so a 200-pixel
			// view over 400 pixels of content gives 100; its position follows scroll over the
			// largest possible scroll, which is positive here because contentHeight exceeds view.
			int barH = Math.max(12, view * view / contentHeight);
			int barY = top + (int) ((view - barH) * (scroll / (contentHeight - view)));
			c.fill(x + innerWidth() + 1, barY, x + innerWidth() + 3, barY + barH, 0xFF6B7179);
		}
	}

	private void commit() {
		// While a valid row is being edited, an empty result deletes it and any other text
		// replaces it without a duplicate check; otherwise non-empty text is appended only when no
		// item matches it ignoring case. The field is cleared in every case.
		String entry = draft.strip();
		if (editing >= 0 && editing < items.size()) {
			if (entry.isEmpty()) items.remove(editing);
			else items.set(editing, entry);
			editing = -1;
		} else if (!entry.isEmpty() && items.stream().noneMatch(s -> s.equalsIgnoreCase(entry))) {
			items.add(entry);
			// The clamp in the following build turns this into the bottom of the list, where the
			// new entry is.
			scroll = Double.MAX_VALUE;
		}
		draft = "";
		rebuildWidgets();
	}

	private void clampScroll() {
		int view = listBottom() - listTop();
		scroll = Math.max(0, Math.min(Math.max(0, contentHeight - view), scroll));
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		int key = InputConstants.getKey(event).getValue();
		// Enter keys commit the entry while the field has focus
		if ((key == 40 || key == 88)
				&& field != null && field.isFocused()) {
			commit();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		double before = scroll;
		// Each wheel step moves 24 pixels; widgets are rebuilt only when the clamped offset
		// changed, because the button positions depend on it.
		scroll -= scrollY * 24;
		clampScroll();
		if (scroll != before) rebuildWidgets();
		return true;
	}

	/**
	 * y is the row's top in content space, before scroll is subtracted.
	 */
	private record Entry(int index, List<String> lines, int y, int height) {
	}
}
