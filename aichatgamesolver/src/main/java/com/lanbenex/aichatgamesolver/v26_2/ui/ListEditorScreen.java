package com.lanbenex.aichatgamesolver.v26_2.ui;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Row-based editor for a string list. Each entry has its own Edit and Delete buttons; long entries are wrapped.
 * A single field at the bottom appends new entries, or, while editing, holds the entry being changed. The list
 * scrolls with the mouse wheel.
 *
 * The list is changed in place.
 */
public final class ListEditorScreen extends ThemedScreen {

    /**
     * Caps what can be typed into the field, so no added or edited entry can be longer than this.
     */
    private static final int MAX_LENGTH = 1000;
    private static final int LINE = 10; // one fixed row height, matching the font's line spacing
    private static final int BTN_W = 40;

    private final String hint;
    private final List<String> items;

    private EditBox field;
    /** Index of the entry being edited, or -1 when adding. */
    private int editing = -1;
    /**
     * Holds the field's text across rebuildWidgets(), which throws the EditBox away and makes a
     * new one.
     */
    private String draft = "";
    /**
     * Pixel offset into the list. It may briefly hold Double.MAX_VALUE; the next build clamps it.
     */
    private double scroll; // smooth, pixel-accurate
    private int contentHeight; // total pixel height of all entries

    /** One wrapped entry laid out in panel coordinates (independent of scroll). */
    private record Entry(int index, List<String> lines, int y, int height) {}

    /**
     * Rebuilt on every build, so wrapping follows the current width and list contents.
     */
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

    // ---- vertical layout: header | list | add field | footer ----

    /** Top of the item list, below the header and subtitle. */
    private int listTop() {
        // The list starts 3 px above top(); the surrounding box adds one more pixel of margin.
        return top() - 3;
    }

    /** Bottom of the item list, above the add field. */
    private int listBottom() {
        // Leaves 20 px for the add/edit field plus an 8 px gap.
        return bottom() - 20 - 8;
    }

    /** Wrap width for entry text, leaving room for the two buttons on the right. */
    private int textWidth() {
        // Two 40 px buttons plus gaps come off the width, e.g. an inner width of 400 wraps text at
        // 304 px.
        return innerWidth() - BTN_W * 2 - 16;
    }

    @Override
    protected void build() {
        // Layout must run first, because clampScroll() depends on the contentHeight it computes.
        layoutEntries();
        clampScroll();

        // Right-aligns both buttons: Edit at bx, Delete at bx + 44, and Delete ends exactly at the
        // right edge.
        int bx = left() + innerWidth() - BTN_W * 2 - 4;
        for (Entry e : entries) {
            int y = e.y - (int) scroll;
            // A row gets buttons only when its centred 20 px buttons lie fully inside the list, so
            // no button pokes past the clip.
            if (y + (e.height - 20) / 2 < listTop() || y + (e.height - 20) / 2 + 20 > listBottom()) {
                continue; // off-screen rows get no widgets
            }
            // Copied into a local so the lambdas capture this row's index.
            int index = e.index;
            FlatButton edit = Ui.button(bx, y + (e.height - 20) / 2, BTN_W, "Edit", FlatButton.Kind.NORMAL, null, () -> {
                editing = index;
                draft = items.get(index);
                rebuildWidgets();
            });
            addRenderableWidget(edit);
            addRenderableWidget(Ui.button(bx + BTN_W + 4, y + (e.height - 20) / 2, BTN_W, "Delete", FlatButton.Kind.DANGER, null, () -> {
                items.remove(index);
                // Removing an entry shifts later indices down. The edit index follows, e.g.
                // editing 5 and deleting 2 leaves editing 4.
                if (editing == index) {
                    editing = -1;
                    draft = "";
                } else if (editing > index) {
                    editing--;
                }
                rebuildWidgets();
            }));
        }

        // Add / edit row
        int iy = bottom() - 20;
        int actionW = BTN_W + 16;
        // The field takes what the action buttons leave. With a 400 px inner width it is 340 px
        // while adding and 280 px while editing, when Cancel also shows.
        int fieldW = innerWidth() - actionW - 4 - (editing >= 0 ? actionW + 4 : 0);
        field = new EditBox(font, left() + 1, iy + 1, fieldW - 2, 18, Component.literal("Entry"));
        field.setMaxLength(MAX_LENGTH);
        field.setValue(draft);
        // Keeps draft in sync so a rebuild (scroll, delete) does not lose typed text.
        field.setResponder(s -> draft = s);
        field.setHint(Component.literal(editing >= 0 ? "Entry text" : "Type a new entry, then press Enter"));
        addRenderableWidget(field);
        // Focused at once so Enter commits without a click first.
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
            // At least 24 px so the centred 20 px buttons fit. Three wrapped lines give 3 * 10 + 8
            // = 38 px.
            int h = Math.max(24, lines.size() * LINE + 8);
            entries.add(new Entry(i, lines, y, h));
            y += h;
        }
        // Height of the content only, measured from the list's top.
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
            // Entries wholly outside the view (with 4 px slack) are not drawn. The scissor clips
            // those that are partly visible.
            if (y + e.height < top - 4 || y > bottom + 4) {
                continue;
            }
            // Highlight the entry currently being edited so the link to the field below is obvious.
            if (e.index == editing) {
                c.fill(x - 3, y, x + innerWidth() + 3, y + e.height, 0x405B8DEF);
            }
            // A thin rule under each entry keeps multi-line entries distinguishable without heavy borders.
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
                continue; // wrapped text for off-screen entries is skipped
            }
            // Centres the text block, e.g. one line in a 24 px row starts 8 px down.
            int ty = y + (e.height - e.lines.size() * LINE) / 2 + 1;
            for (String line : e.lines) {
                c.text(line, x + 4, ty, 0xFFE4E6E9);
                ty += LINE;
            }
        }
        c.endScissor();

        int view = bottom - top;
        if (contentHeight > view) {
            // The thumb scales with the visible share, at least 12 px. For a 200 px view over 800
            // px of content it is 50 px.
            int barH = Math.max(12, view * view / contentHeight);
            // Safe to divide, since this branch only runs when contentHeight > view.
            int barY = top + (int) ((view - barH) * (scroll / (contentHeight - view)));
            c.fill(x + innerWidth() + 1, barY, x + innerWidth() + 3, barY + barH, 0xFF6B7179);
        }
    }

    private void commit() {
        String entry = draft.strip();
        // The bounds check guards against an edit index that no longer points at an entry.
        if (editing >= 0 && editing < items.size()) {
            if (entry.isEmpty()) {
                items.remove(editing); // editing down to nothing deletes
            } else {
                items.set(editing, entry);
            }
            editing = -1;
        } else if (!entry.isEmpty() && items.stream().noneMatch(s -> s.equalsIgnoreCase(entry))) {
            items.add(entry);
            scroll = Double.MAX_VALUE; // show the newly added entry
        }
        draft = "";
        rebuildWidgets();
    }

    private void clampScroll() {
        int view = listBottom() - listTop();
        // Keeps scroll in [0, contentHeight - view]; a list shorter than the view always sits at
        // 0.
        scroll = Math.max(0, Math.min(Math.max(0, contentHeight - view), scroll));
    }

    // ---- keyboard + mouse ----

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = InputConstants.getKey(event).getValue();
        // Either Enter key commits, but only while the field has focus; otherwise the key goes to
        // the base screen.
        if ((key == 257 || key == 335) && field != null && field.isFocused()) {
            commit();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double before = scroll;
        // 24 px per wheel step. A positive scrollY moves the list up toward its start.
        scroll -= scrollY * 24.0;
        clampScroll();
        if (scroll != before) {
            rebuildWidgets(); // buttons move / their visibility changes
        }
        // Always consumes the wheel, even when already at an end.
        return true;
    }

}
