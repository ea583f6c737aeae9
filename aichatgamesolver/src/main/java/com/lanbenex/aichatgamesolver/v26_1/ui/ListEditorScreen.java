/*
 * Edits a caller-supplied list of strings in place. Entries are word-wrapped into rows of varying
 * height, and one input box at the bottom either adds a new entry or, while a row is being edited,
 * replaces that row. Every change goes through rebuildWidgets(), whose build() first lays out the
 * rows and clamps the scroll, then creates Edit/Delete buttons for the rows currently in view. The
 * editing index, the draft text and the scroll offset are kept in fields so they survive each
 * rebuild. drawSurfaces() paints the box, highlight and separators, and drawExtra() paints text
 * and scrollbar, both from the same laid-out rows.
 */
package com.lanbenex.aichatgamesolver.v26_1.ui;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Add, edit and delete entries in a string list. Entries are shown word-wrapped,
 * so long memories and facts are readable; new entries are added with the input at
 * the bottom.
 */
public final class ListEditorScreen extends ThemedScreen {
    /**
     * Upper limit on the characters the input box accepts.
     */
    private static final int MAX_LENGTH = 1000;
    private static final int LINE = 10;
    private static final int BTN_W = 40;

    private final String hint;
    /**
     * The caller's list itself, stored without a copy, so adds, edits and deletes are seen by
     * whoever passed it in.
     */
    private final List<String> items;

    private EditBox field;
    /**
     * Index into items of the entry being edited, or -1 while the input adds a new entry. It
     * switches the subtitle, hint, action label and Cancel button.
     */
    private int editing = -1;
    /**
     * Input text kept outside the EditBox, because every rebuild creates a new box that is
     * refilled from this field.
     */
    private String draft = "";
    /**
     * Scroll offset in pixels. clampScroll() keeps it between 0 and contentHeight minus the
     * visible list height.
     */
    private double scroll;

    private final List<Entry> entries = new ArrayList<>();
    private int contentHeight;

    /**
     * One laid-out row. y is its unscrolled top, starting at listTop(), and height covers all
     * wrapped lines plus padding.
     */
    private record Entry(int index, List<String> lines, int y, int height) {}

    public ListEditorScreen(Screen parent, String title, String hint, List<String> items) {
        super(title, parent);
        this.hint = hint;
        this.items = items;
    }

    @Override protected int preferredWidth() { return 420; }

    @Override
    protected String subtitle() {
        return editing >= 0 ? "Editing entry " + (editing + 1) + ". Change it below, then press Save." : hint;
    }

    @Override
    protected int subtitleColor() {
        return editing >= 0 ? 0xFF5B8DEF : 0xFF6B7179;
    }

    private int listTop() { return top() - 3; }

    /**
     * Stops above the 20 px input row, with an 8 px gap.
     */
    private int listBottom() { return bottom() - 20 - 8; }

    /** Text width left of the Edit/Delete buttons. */
    private int textWidth() {
        // For example, an inner width of 400 leaves 400 - 80 - 16 = 304 px for text.
        return innerWidth() - BTN_W * 2 - 16;
    }

    @Override
    protected void build() {
        // Layout must come first: clampScroll() needs contentHeight, and the button loop reads the
        // fresh row positions.
        layoutEntries();
        clampScroll();

        // Both buttons sit at the right edge, Edit at bx and Delete 4 px to its right.
        int bx = left() + innerWidth() - BTN_W * 2 - 4;
        for (Entry e : entries) {
            int y = e.y - (int) scroll;
            // Buttons are not clipped, so only rows whose centred 20 px buttons lie fully inside
            // the list get them. Other rows show text only.
            if (y + (e.height - 20) / 2 < listTop() || y + (e.height - 20) / 2 + 20 > listBottom()) {
                continue;
            }
            // Captured by both callbacks. Buttons are recreated on every rebuild, so the index
            // matches the list as of the last layout.
            final int index = e.index;
            FlatButton edit = Ui.button(bx, y + (e.height - 20) / 2, BTN_W, "Edit",
                    FlatButton.Kind.NORMAL, null, () -> {
                editing = index;
                draft = items.get(index);
                rebuildWidgets();
            });
            addRenderableWidget(edit);
            addRenderableWidget(Ui.button(bx + BTN_W + 4, y + (e.height - 20) / 2, BTN_W, "Delete",
                    FlatButton.Kind.DANGER, null, () -> {
                // Removal shifts later entries up by one. An edit in progress on a later entry has
                // its index decremented so it keeps pointing at the same text. Deleting the edited
                // entry ends editing and clears the draft.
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
        // Leave room for a Cancel button while editing, without crowding the input.
        int fieldW = innerWidth() - actionW - 4 - (editing >= 0 ? actionW + 4 : 0);
        field = new EditBox(font, left() + 1, iy + 1, fieldW - 2, 18, Component.literal("Entry"));
        field.setMaxLength(MAX_LENGTH);
        field.setValue(draft);
        // Keeps draft in step with every keystroke, so typed text survives rebuildWidgets().
        field.setResponder(s -> draft = s);
        field.setHint(Component.literal(editing >= 0 ? "Entry text" : "Type a new entry, then press Enter"));
        addRenderableWidget(field);
        setInitialFocus(field);

        int ax = left() + fieldW + 4;
        // Both modes call the same commit(); the label and tooltip only reflect which branch it
        // will take.
        addRenderableWidget(Ui.button(ax, iy, actionW, editing >= 0 ? "Save" : "Add",
                FlatButton.Kind.PRIMARY,
                editing >= 0 ? "Saves the changed entry." : "Adds the entry. Duplicates are ignored.",
                this::commit));
        if (editing >= 0) {
            // Cancel drops the draft and returns to add mode without touching the list.
            addRenderableWidget(Ui.button(ax + actionW + 4, iy, actionW, "Cancel", FlatButton.Kind.NORMAL,
                    null, () -> { editing = -1; draft = ""; rebuildWidgets(); }));
        }

        label(items.size() == 1 ? "1 entry" : items.size() + " entries",
                left(), footerY() + 6, 0xFF6B7179, innerWidth() - 90);
        addDone();
    }

    private void layoutEntries() {
        entries.clear();
        int y = listTop();
        for (int i = 0; i < items.size(); i++) {
            List<String> lines = Ui.wrap(font, items.get(i), textWidth());
            // Each wrapped line takes LINE px, plus 8 px padding, with a 24 px minimum so the 20
            // px buttons fit: one line gives 24, three lines give 38.
            int h = Math.max(24, lines.size() * LINE + 8);
            entries.add(new Entry(i, lines, y, h));
            y += h;
        }
        // Total height of all rows, used for scroll clamping and the scrollbar size.
        contentHeight = y - listTop();
    }

    @Override
    protected void drawSurfaces(Canvas c) {
        int x = left();
        int top = listTop();
        int bottom = listBottom();
        Theme.box(c, x - 4, top - 4, innerWidth() + 8, (bottom - top) + 8, 0xFF0D0F11, 0xFF23272C);
        // Clips highlights and separators to the list box plus a 3 px border.
        c.scissor(x - 3, top - 3, x + innerWidth() + 3, bottom + 3);
        for (Entry e : entries) {
            int y = e.y - (int) scroll;
            // Skips rows lying wholly outside the visible list, allowing a 4 px margin.
            if (y + e.height < top - 4 || y > bottom + 4) {
                continue;
            }
            if (e.index == editing) {
                c.fill(x - 3, y, x + innerWidth() + 3, y + e.height, 0x405B8DEF);
            }
            // A separator line goes under every row except the last.
            if (e.index < items.size() - 1) {
                c.fill(x, y + e.height - 1, x + innerWidth(), y + e.height, 0xFF23272C);
            }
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
                    top + (bottom - top) / 2 - 4, 0xFF6B7179);
            return;
        }
        c.scissor(x - 3, top - 3, x + innerWidth() + 3, bottom + 3);
        for (Entry e : entries) {
            int y = e.y - (int) scroll;
            if (y + e.height < top - 4 || y > bottom + 4) {
                continue;
            }
            // Centres the text block vertically in its row: a 24 px single-line row starts at y +
            // (24 - 10) / 2 + 1 = y + 8.
            int ty = y + (e.height - e.lines.size() * LINE) / 2 + 1;
            for (String line : e.lines) {
                c.text(line, x + 4, ty, 0xFFE4E6E9);
                ty += LINE;
            }
        }
        c.endScissor();

        int view = bottom - top;
        if (contentHeight > view) {
            // Bar height is the visible share of the content, with a 12 px minimum, and its top
            // moves with scroll: view 200 and content 800 give a 50 px bar that travels 150 px as
            // scroll goes from 0 to 600.
            int barH = Math.max(12, view * view / contentHeight);
            int barY = top + (int) ((view - barH) * (scroll / (contentHeight - view)));
            c.fill(x + innerWidth() + 1, barY, x + innerWidth() + 3, barY + barH, 0xFF6B7179);
        }
    }

    private void commit() {
        String entry = draft.strip();
        // Editing path: blank text deletes the entry, otherwise it replaces the entry in place.
        // The range check guards an index that no longer fits the list.
        if (editing >= 0 && editing < items.size()) {
            if (entry.isEmpty()) {
                items.remove(editing);
            } else {
                items.set(editing, entry);
            }
            editing = -1;
        } else if (!entry.isEmpty() && items.stream().noneMatch(s -> s.equalsIgnoreCase(entry))) {
            items.add(entry);
            // Set past the end on purpose. The rebuild below clamps it to the maximum, bringing
            // the new bottom entry into view.
            scroll = Double.MAX_VALUE;
        }
        // Cleared on every path, including ignored input.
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
        // Enter submits from the input box.
        if ((key == 257 || key == 335) && field != null && field.isFocused()) {
            commit();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double before = scroll;
        // Each wheel step moves 24 px. Widgets are rebuilt only when the clamped offset really
        // changed, since the Edit/Delete buttons are placed at scrolled positions.
        scroll -= scrollY * 24;
        clampScroll();
        if (scroll != before) {
            rebuildWidgets();
        }
        return true;
    }
}
