/*
 * Edits a caller-supplied list of strings in place, as a scrolling column of word-wrapped rows
 * with an input row below. build calls layoutEntries to measure every row and clamps scroll. It
 * then adds Edit and Delete buttons for rows fully inside the list area, plus the text field and
 * the Add, or Save and Cancel, buttons. editing, draft and scroll carry state between builds, and
 * every action updates them or the list and then calls method_41843. drawSurfaces and drawExtra
 * read the entries from the last build, and wheel and key input move scroll or commit the draft.
 */
package com.lanbenex.aichatgamesolver.v1_21_11.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_342;
import net.minecraft.class_3675;
import net.minecraft.class_437;

/**
 * A scrolling, word-wrapping editor for a list of strings. Adding, editing and deleting work in place.
 */
public final class ListEditorScreen extends ThemedScreen {
    private static final int MAX_LENGTH = 1000;
    private static final int LINE = 10;
    private static final int BTN_W = 40;

    /**
     * One laid-out row: its index into items, its wrapped lines, its unscrolled top starting at
     * listTop, and its height; rebuilt on every build so the indices match the list.
     */
    private record Entry(int index, List<String> lines, int y, int height) {
    }

    private final String hint;
    private final List<String> items;
    private final List<Entry> entries = new ArrayList<>();
    private class_342 field;
    /**
     * Index of the item being edited, or -1 while adding; Delete, Save and Cancel keep it pointing
     * at the right item or reset it.
     */
    private int editing = -1;
    /**
     * Text of the input field, held here so it survives the field being recreated on each build.
     */
    private String draft = "";
    /**
     * Pixel offset into the rows, kept within 0 to contentHeight minus the view height by
     * clampScroll.
     */
    private double scroll;
    private int contentHeight;

    public ListEditorScreen(class_437 parent, String title, String hint, List<String> items) {
        super(title, parent);
        this.hint = hint;
        // The list is kept by reference, so every add, save and delete changes the caller's list
        // directly.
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
        return editing >= 0 ? -10777105 : -9735815;
    }

    private int listTop() {
        return top() - 3;
    }

    private int listBottom() {
        return bottom() - 20 - 8;
    }

    private int textWidth() {
        // Leave room on the right for the Edit + Delete buttons.
        return innerWidth() - 2 * BTN_W - 16;
    }

    @Override
    protected void build() {
        // Layout has to run before clampScroll, because the clamp uses the contentHeight that
        // layoutEntries computes.
        layoutEntries();
        clampScroll();

        // Places the button pair flush right: bx plus two BTN_W buttons and the 4px gap ends
        // exactly at left() + innerWidth().
        int bx = left() + innerWidth() - 2 * BTN_W - 4;
        for (Entry e : entries) {
            int y = e.y - (int) scroll;
            // The 20px button pair is centred in its row (a 24px row gives an offset of 2); rows
            // whose buttons would cross listTop or listBottom get no buttons at all.
            if (y + (e.height - 20) / 2 < listTop() || y + (e.height - 20) / 2 + 20 > listBottom()) {
                continue;
            }
            // Copied to a local so both lambdas act on this row's index.
            int index = e.index;
            FlatButton edit = Ui.button(bx, y + (e.height - 20) / 2, BTN_W, "Edit", FlatButton.Kind.NORMAL,
                    null, () -> {
                editing = index;
                draft = items.get(index);
                method_41843();
            });
            this.method_37063(edit);
            this.method_37063(Ui.button(bx + BTN_W + 4, y + (e.height - 20) / 2, BTN_W, "Delete",
                    FlatButton.Kind.DANGER, null, () -> {
                // After removal, editing is shifted so it still names the same item: deleting item
                // 2 while editing item 5 leaves editing at 4, and deleting the edited item ends
                // editing.
                items.remove(index);
                if (editing == index) {
                    editing = -1;
                    draft = "";
                } else if (editing > index) {
                    editing--;
                }
                method_41843();
            }));
        }

        int iy = bottom() - 20;
        int actionW = 56;
        // The field gives up another button width plus gap when Cancel is shown; with innerWidth
        // 400 it is 340 wide when adding and 280 when editing.
        int fieldW = innerWidth() - actionW - 4 - (editing >= 0 ? actionW + 4 : 0);
        field = new class_342(this.field_22793, left() + 1, iy + 1, fieldW - 2, 18,
                class_2561.method_43470("Entry"));
        field.method_1880(MAX_LENGTH);
        // Restoring draft before attaching the listener keeps typed text across rebuilds.
        field.method_1852(draft);
        field.method_1863(s -> draft = s);
        field.method_47404(class_2561.method_43470(
                editing >= 0 ? "Entry text" : "Type a new entry, then press Enter"));
        this.method_37063(field);
        this.method_48265(field);

        int ax = left() + fieldW + 4;
        this.method_37063(Ui.button(ax, iy, actionW, editing >= 0 ? "Save" : "Add", FlatButton.Kind.PRIMARY,
                editing >= 0 ? "Saves the changed entry." : "Adds the entry. Duplicates are ignored.", this::commit));
        if (editing >= 0) {
            this.method_37063(Ui.button(ax + actionW + 4, iy, actionW, "Cancel", FlatButton.Kind.NORMAL, null, () -> {
                editing = -1;
                draft = "";
                method_41843();
            }));
        }
        // Shows "1 entry" for a single item and "N entries" otherwise, including "0 entries".
        label(items.size() == 1 ? "1 entry" : items.size() + " entries", left(), footerY() + 6, -9735815,
                innerWidth() - 90);
        addDone();
    }

    private void layoutEntries() {
        entries.clear();
        int y = listTop();
        for (int i = 0; i < items.size(); i++) {
            List<String> lines = Ui.wrap(this.field_22793, items.get(i), textWidth());
            // Rows are at least 24px high, otherwise lines × LINE + 8; a three-line item gets
            // 38px, and contentHeight is the sum of all heights.
            int h = Math.max(24, lines.size() * LINE + 8);
            entries.add(new Entry(i, lines, y, h));
            y += h;
        }
        contentHeight = y - listTop();
    }

    @Override
    protected void drawSurfaces(Canvas c) {
        int x = left();
        int top = listTop();
        int bottom = listBottom();
        Theme.box(c, x - 4, top - 4, innerWidth() + 8, bottom - top + 8, -15921391, -14473428);
        // Highlight the entry being edited and separate rows with a line.
        c.scissor(x - 3, top - 3, x + innerWidth() + 3, bottom + 3);
        for (Entry e : entries) {
            int y = e.y - (int) scroll;
            // Skips rows lying wholly outside the list area, allowing a 4px margin.
            if (y + e.height < top - 4 || y > bottom + 4) {
                continue;
            }
            if (e.index == editing) {
                c.fill(x - 3, y, x + innerWidth() + 3, y + e.height, 0x405B8DEF);
            }
            // Every row except the last gets a 1px separator along its bottom edge.
            if (e.index < items.size() - 1) {
                c.fill(x, y + e.height - 1, x + innerWidth(), y + e.height, -14473428);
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
                    top + (bottom - top) / 2 - 4, -9735815);
            return;
        }
        c.scissor(x - 3, top - 3, x + innerWidth() + 3, bottom + 3);
        for (Entry e : entries) {
            int y = e.y - (int) scroll;
            if (y + e.height < top - 4 || y > bottom + 4) {
                continue;
            }
            // Centres the text block vertically in the row: a one-line item in a 24px row starts
            // at y + 8.
            int ty = y + (e.height - e.lines.size() * LINE) / 2 + 1;
            for (String line : e.lines) {
                c.text(line, x + 4, ty, -1775895);
                ty += LINE;
            }
        }
        c.endScissor();

        int view = bottom - top;
        if (contentHeight > view) {
            // The bar height is view² / contentHeight with a minimum of 12 (view 200, content 800
            // gives 50), and its top moves over view − barH as scroll goes from 0 to contentHeight
            // − view.
            int barH = Math.max(12, view * view / contentHeight);
            int barY = top + (int) ((view - barH) * (scroll / (contentHeight - view)));
            c.fill(x + innerWidth() + 1, barY, x + innerWidth() + 3, barY + barH, -9735815);
        }
    }

    /**
     * When editing a valid index, a blank draft deletes that item and anything else replaces it.
     * Otherwise it adds the stripped text unless it is blank or equals an existing item ignoring
     * case. The draft is cleared in every case.
     */
    private void commit() {
        String entry = draft.strip();
        if (editing >= 0 && editing < items.size()) {
            if (entry.isEmpty()) {
                items.remove(editing);
            } else {
                items.set(editing, entry);
            }
            editing = -1;
        } else if (!entry.isEmpty() && items.stream().noneMatch(s -> s.equalsIgnoreCase(entry))) {
            items.add(entry);
            scroll = Double.MAX_VALUE; // jump to the newest entry
        }
        draft = "";
        method_41843();
    }

    private void clampScroll() {
        int view = listBottom() - listTop();
        // Clamps to 0..max(0, contentHeight − view), so content shorter than the view always
        // yields 0.
        scroll = Math.max(0, Math.min(Math.max(0, contentHeight - view), scroll));
    }

    @Override
    public boolean method_25404(class_11908 event) {
        int key = class_3675.method_15985(event).method_1444();
        // Commits on key code 257 or 335, only while the input field has focus; every other key
        // goes to the base screen.
        if ((key == 257 || key == 335) && field != null && field.method_25370()) {
            commit();
            return true;
        }
        return super.method_25404(event);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        double before = scroll;
        // Each wheel unit moves 24px, and a positive scrollY moves toward the top; method_41843 is
        // called only when the clamped value changed, and the event is always consumed.
        scroll -= scrollY * 24.0;
        clampScroll();
        if (scroll != before) {
            method_41843();
        }
        return true;
    }
}
