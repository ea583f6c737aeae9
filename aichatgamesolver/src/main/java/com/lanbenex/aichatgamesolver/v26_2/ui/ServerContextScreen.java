/*
 * Edits the config's live map of server contexts in place: the server keys are listed at the top,
 * the selected key's editor sits below, and the add field is at the bottom. Clicking a row or
 * adding an address stores the key in selected and rebuilds. build drops a selection whose key is
 * gone, clamps the row scroll and recreates every widget from the map. The note field writes
 * straight into the ServerContext, and the Memories button passes that context's list to
 * ListEditorScreen, which changes it in place. The list scrolls by whole 20 px rows, but only
 * while the pointer is above the editor area.
 */
package com.lanbenex.aichatgamesolver.v26_2.ui;

import com.mojang.blaze3d.platform.InputConstants;
import com.lanbenex.aichatgamesolver.v26_2.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v26_2.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.v26_2.config.ModConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Lists the servers with context entries (note plus memories) and lets you edit a selected entry or add
 * one by typing a full or partial server address.
 */
public final class ServerContextScreen extends ThemedScreen {

    /**
     * Space kept below the list for the selected server's editor and the add row.
     */
    private static final int EDITOR_H = 112;

    private final Map<String, ModConfig.ServerContext> contexts;
    private String selected;
    /**
     * Index of the first key shown, counted in whole rows, not pixels.
     */
    private int scrollRows;
    private EditBox addField;
    private String addDraft = "";

    public ServerContextScreen(Screen parent) {
        super("Server context", parent);
        this.contexts = AiChatGameSolverClient.CONFIG.serverContexts;
    }

    @Override
    protected int preferredWidth() {
        return 420;
    }

    @Override
    protected String subtitle() {
        return "Notes and memories sent to the AI on matching servers.";
    }

    private int listTop() {
        return top() + 13;
    }

    private int listBottom() {
        return bottom() - EDITOR_H;
    }

    private int visibleRows() {
        // Rows are 20 px tall, and the count is never below one; 150 px of list space gives 7
        // rows.
        return Math.max(1, (listBottom() - listTop()) / 20);
    }

    @Override
    protected void build() {
        // Keys are copied in the map's iteration order. That order sets the row order and the
        // index that add() scrolls to.
        List<String> keys = new ArrayList<>(contexts.keySet());
        // A selection whose key has been removed, for example by Forget server, is cleared before
        // anything is drawn.
        if (selected != null && !contexts.containsKey(selected)) {
            selected = null;
        }
        // Clamps so that the last page is full; with 10 keys and 7 rows the largest value is 3.
        // When there are fewer keys than rows, the inner minimum goes negative and the outer max
        // turns it into 0.
        scrollRows = Math.max(0, Math.min(scrollRows, keys.size() - visibleRows()));

        section("Servers", top());
        int y = listTop();
        int previewW = innerWidth() / 2;
        for (int i = scrollRows; i < Math.min(keys.size(), scrollRows + visibleRows()); i++) {
            final String key = keys.get(i);
            ModConfig.ServerContext sc = contexts.get(key);
            // A missing context or a blank note shows "no note"; the preview is then cut to half
            // the inner width.
            String note = sc == null || sc.note == null || sc.note.isBlank() ? "no note" : sc.note.strip();
            // Flat rows: key on the left, a single-line preview right-aligned.
            String preview = Theme.trim(font, note, previewW);
            FlatButton row = new FlatButton(left(), y, innerWidth(), 20, Component.literal(key), b -> {
                selected = key;
                rebuildWidgets();
            }).kind(FlatButton.Kind.ROW);
            // The highlight supplier compares the row's key with the current selected, so exactly
            // the chosen row is marked.
            row.trailing(() -> preview, () -> 0xFF6B7179).selected(() -> key.equals(selected));
            addRenderableWidget(row);
            y += 20;
        }

        int ey = listBottom() + 8;
        if (selected != null) {
            ModConfig.ServerContext sc = contexts.get(selected);
            ey = section("Note for " + selected, ey);
            EditBox note = new EditBox(font, left() + 1, ey + 1, innerWidth() - 2, 18, Component.literal("Server note"));
            note.setMaxLength(1000);
            note.setValue(sc.note == null ? "" : sc.note);
            note.setHint(Component.literal("What is this server? e.g. a skyblock server where rewards are coins"));
            // Each keystroke writes directly into the context's note; this screen has no separate
            // save step.
            note.setResponder(s -> sc.note = s);
            addRenderableWidget(note);
            ey += 24;

            int memories = sc.memories == null ? 0 : sc.memories.size();
            addRenderableWidget(Ui.nav(col(0), ey, half(), "Memories", String.valueOf(memories),
                    "Extra facts about this server, each sent to the AI in full as a bullet point.", () -> {
                // The memories list is created when first needed, so the list editor gets a real
                // list and its in-place changes reach the context.
                if (sc.memories == null) {
                    sc.memories = new ArrayList<>();
                }
                ScreenCompat.open(minecraft, new ListEditorScreen(this, "Memories: " + selected,
                        "Facts about this server. Each one is sent to the AI in full.", sc.memories));
            }));
            addRenderableWidget(Ui.button(col(1), ey, half(), "Forget server", FlatButton.Kind.DANGER,
                    "Deletes this server's note and memories.", () -> {
                // Clearing selected along with the key makes the rebuild show the placeholder
                // label instead of an editor.
                contexts.remove(selected);
                selected = null;
                rebuildWidgets();
            }));
        } else {
            label(keys.isEmpty() ? "Add a server below to get started."
                    : "Select a server to edit its note and memories.", left(), ey + 26, 0xFF6B7179);
        }

        // Add row at the bottom
        int ay = bottom() - 20;
        label("Add a server (full or partial address)", left(), ay - 12, 0xFF6B7179);
        addField = new EditBox(font, left() + 1, ay + 1, innerWidth() - 62, 18, Component.literal("Server address"));
        addField.setMaxLength(128);
        addField.setValue(addDraft);
        addField.setResponder(s -> addDraft = s);
        addField.setHint(Component.literal("e.g. play.example.net"));
        addRenderableWidget(addField);
        addRenderableWidget(Ui.button(left() + innerWidth() - 56, ay, 56, "Add", FlatButton.Kind.PRIMARY,
                "Adds a context entry. A partial address matches any server whose address contains it.", this::add));

        label("Partial addresses match: 'example' also matches play.example.net.", left(), footerY() + 6, 0xFF6B7179,
                innerWidth() - 90);
        addDone();
    }

    @Override
    protected void drawSurfaces(Canvas c) {
        Theme.box(c, left() - 4, listTop() - 2, innerWidth() + 8, visibleRows() * 20 + 4, 0xFF0D0F11, 0xFF23272C);
    }

    @Override
    protected void drawExtra(Canvas c, int mouseX, int mouseY) {
        if (contexts.isEmpty()) {
            Theme.centered(c, "No servers yet.", left() + innerWidth() / 2, listTop() + 6, 0xFF6B7179);
        }
    }

    private void add() {
        // Keys are stripped and lower-cased with Locale.ROOT, so "Play.Example.NET " and
        // "play.example.net" share one entry; input that is only whitespace is ignored.
        String key = addDraft.strip().toLowerCase(Locale.ROOT);
        if (key.isEmpty()) {
            return;
        }
        // Adding an address that already exists keeps its note and memories and only selects it.
        contexts.putIfAbsent(key, new ModConfig.ServerContext());
        selected = key;
        addDraft = "";
        // Keep the new entry visible.
        List<String> keys = new ArrayList<>(contexts.keySet());
        int index = keys.indexOf(key);
        // Scrolls only when the new key falls below the window. At index 9, with scroll 0 and 7
        // rows, scrollRows becomes 3 and the key is the last visible row.
        if (index >= scrollRows + visibleRows()) {
            scrollRows = index - visibleRows() + 1;
        }
        rebuildWidgets();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = InputConstants.getKey(event).getValue();
        // 257 and 335 are the GLFW codes for Enter and keypad Enter. They add an entry only while
        // the address field has focus; otherwise they fall through.
        if ((key == 257 || key == 335) && addField != null && addField.isFocused()) {
            add();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the list region above the editor scrolls; wheel events lower down go to the parent
        // handler.
        if (mouseY < listBottom()) {
            int before = scrollRows;
            // Each event moves exactly one row whatever its magnitude, because only the sign is
            // used.
            scrollRows -= (int) Math.signum(scrollY);
            scrollRows = Math.max(0, Math.min(scrollRows, contexts.size() - visibleRows()));
            if (scrollRows != before) {
                rebuildWidgets();
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
