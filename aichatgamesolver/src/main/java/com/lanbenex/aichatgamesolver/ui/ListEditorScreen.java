/*
 * Provides a paged editor over a caller-supplied List<String>. The list is edited in place, so the
 * caller's list (for example a config list) changes directly. Each page shows up to seven rows,
 * each with a remove button, above an add box with previous/next page buttons. Every change
 * adjusts the page index and rebuilds the widgets. Leaving the screen saves the whole config and
 * returns to the parent.
 */
package com.lanbenex.aichatgamesolver.ui;

import com.mojang.blaze3d.platform.InputConstants;
import com.lanbenex.aichatgamesolver.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.config.ConfigManager;

import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Paginated add/remove editor for string lists (allow/block lists, keywords).
 * Type an entry in the box and press Enter or "Add".
 */
public final class ListEditorScreen extends Screen {

    /**
     * Entries per page. Rows are 22 px apart from y = 40, so seven rows end at 194, just above the
     * add row at 198.
     */
    private static final int ROWS = 7;
    private static final int W = 300;

    private final Screen parent;
    /**
     * The caller's own list, not a copy. Additions and removals show up in it immediately.
     */
    private final List<String> items;
    /**
     * Zero-based page index. It is re-clamped after every change that can shrink pageCount.
     */
    private int page;
    private EditBox addField;

    public ListEditorScreen(Screen parent, String title, List<String> items) {
        super(Component.literal(title));
        this.parent = parent;
        this.items = items;
    }

    /**
     * Ceiling division, never below 1. For example, 0 or 7 items give 1 page and 8 items give 2,
     * so an empty list still has a valid page 0.
     */
    private int pageCount() {
        return Math.max(1, (items.size() + ROWS - 1) / ROWS);
    }

    @Override
    protected void init() {
        this.addRenderableWidget(new StringWidget(0, 15, this.width, 20, this.title, this.font));
        // Clamps the page in case the list shrank since the last build.
        if (page >= pageCount()) page = pageCount() - 1;

        int x = this.width / 2 - W / 2;
        int y = 40;
        int start = page * ROWS;
        for (int i = start; i < Math.min(items.size(), start + ROWS); i++) {
            // A copy of the loop index for the lambda. Since every removal rebuilds the widgets,
            // the captured index always refers to the list as it was drawn.
            final int index = i;
            this.addRenderableWidget(new StringWidget(x, y + 5, W - 40, 16,
                    Component.literal(this.font.plainSubstrByWidth(items.get(i), W - 60)), this.font));
            this.addRenderableWidget(Button.builder(Component.literal("✕"), b -> {
                items.remove(index);
                // Example: with 8 entries on page 1, removing index 7 leaves 7 entries, so
                // pageCount drops to 1 and the page falls back to 0.
                if (page >= pageCount()) page = pageCount() - 1;
                rebuildWidgets();
            }).bounds(x + W - 30, y, 30, 20).build());
            y += 22;
        }

        // Add row at the bottom, pagination next to it.
        int addY = 198;
        // The box is 116 px narrower than the column to leave room for the Add button and the two
        // page buttons.
        addField = new EditBox(this.font, x, addY, W - 116, 20, Component.literal("New entry"));
        addField.setMaxLength(128);
        this.addRenderableWidget(addField);

        Button addBtn = Button.builder(Component.literal("Add"), b -> add())
                .bounds(x + W - 112, addY, 50, 20).build();
        addBtn.setTooltip(Ui.tip("Adds the text in the box to the list. Duplicates are ignored."));
        this.addRenderableWidget(addBtn);
        // The previous and next page buttons stop at the first and last page, so the index cannot
        // go out of range.
        this.addRenderableWidget(Button.builder(Component.literal("<"), b -> {
            if (page > 0) { page--; rebuildWidgets(); }
        }).bounds(x + W - 58, addY, 28, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal(">"), b -> {
            if (page < pageCount() - 1) { page++; rebuildWidgets(); }
        }).bounds(x + W - 28, addY, 28, 20).build());
        this.addRenderableWidget(Ui.nav(x, addY + 26, W, "Done", null, this::onClose));
        this.addRenderableWidget(new StringWidget(0, this.height - 24, this.width, 10,
                Component.literal("§8Saves when you press Done. Duplicates are ignored. Entries match part of a server address."), this.font));
        // The placeholder sits in the empty row area at y = 46, which holds no rows when the list
        // is empty.
        if (items.isEmpty()) {
            this.addRenderableWidget(new StringWidget(0, 46, this.width, 10,
                    Component.literal("(empty — type an entry below and press Add)"), this.font));
        }
    }

    private void add() {
        // Surrounding whitespace is dropped first, so "  abc " and "abc" count as the same entry.
        String entry = addField.getValue().strip();
        // Blank input and case-insensitive duplicates are skipped silently. For example,
        // "Play.Example.com" is rejected if "play.example.com" is already in the list.
        if (!entry.isEmpty() && items.stream().noneMatch(s -> s.equalsIgnoreCase(entry))) {
            items.add(entry);
        }
        addField.setValue("");
        // This runs even when nothing was added. Example: 14 entries plus one new entry gives 15,
        // which is 3 pages, so page becomes 2 and the new entry is the first row shown.
        page = pageCount() - 1; // jump to where the new entry landed
        rebuildWidgets();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter adds an entry only while the text box has focus. Otherwise it reaches the default
        // handling.
        if (InputConstants.getKey(event).getValue() == GLFW.GLFW_KEY_ENTER
                && addField != null && addField.isFocused()) {
            add();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling down (negative scrollY) moves to the next page and scrolling up to the
        // previous one. At either end the event goes to the default handling.
        if (scrollY < 0 && page < pageCount() - 1) { page++; rebuildWidgets(); return true; }
        if (scrollY > 0 && page > 0) { page--; rebuildWidgets(); return true; }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        // Saves the global config rather than just this list, so any list the config holds is
        // saved with it.
        ConfigManager.save(AiChatGameSolverClient.CONFIG);
        ScreenCompat.open(this.minecraft, parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
