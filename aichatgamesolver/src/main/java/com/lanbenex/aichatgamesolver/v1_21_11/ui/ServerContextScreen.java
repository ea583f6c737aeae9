/*
 * Edits the config's serverContexts map directly, as a scrolling window of address rows above an
 * editor for the selected address. build shows visibleRows keys starting at scrollRows, then a
 * note field plus Memories and Forget buttons for the selected key, then an add-address field. The
 * note field writes straight into the selected ServerContext, and Memories opens ListEditorScreen
 * on that context's own memories list, so edits made there land in the same object. selected,
 * scrollRows and addDraft persist across rebuilds; add, the row buttons and the wheel change them
 * and call method_41843.
 */
package com.lanbenex.aichatgamesolver.v1_21_11.ui;

import com.lanbenex.aichatgamesolver.v1_21_11.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v1_21_11.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.v1_21_11.config.ModConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_342;
import net.minecraft.class_3675;
import net.minecraft.class_437;

/**
 * Per-server context editor. Each server (or a partial substring of its address) has a
 * free-text note plus a list of memories, sent to the AI when chatting on a matching server.
 * Memories are bullet points; each is sent to the model in full.
 */
public final class ServerContextScreen extends ThemedScreen {
    private static final int EDITOR_H = 112;

    /**
     * Shared with AiChatGameSolverClient.CONFIG, so every change here alters the live config; row
     * order follows the map's key iteration order.
     */
    private final Map<String, ModConfig.ServerContext> contexts;
    /**
     * Key of the address being edited, or null; build clears it if that key is no longer in the
     * map.
     */
    private String selected;
    /**
     * Index of the first key shown in the list window.
     */
    private int scrollRows;
    private class_342 addField;
    private String addDraft = "";

    public ServerContextScreen(class_437 parent) {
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
        return top() + 13; // below the "Servers" section label
    }

    private int listBottom() {
        return bottom() - EDITOR_H;
    }

    private int visibleRows() {
        // Rows are 20px high, and at least one row is always shown even when space is short.
        return Math.max(1, (listBottom() - listTop()) / 20);
    }

    @Override
    protected void build() {
        List<String> keys = new ArrayList<>(contexts.keySet());
        if (selected != null && !contexts.containsKey(selected)) {
            selected = null;
        }
        // With 12 keys and 5 visible rows scrollRows stays within 0..7; with fewer keys than rows
        // the bound is negative and the outer max gives 0.
        scrollRows = Math.max(0, Math.min(scrollRows, keys.size() - visibleRows()));

        section("Servers", top());
        int y = listTop();
        int previewW = innerWidth() / 2;
        for (int i = scrollRows; i < Math.min(keys.size(), scrollRows + visibleRows()); i++) {
            String key = keys.get(i);
            var sc = contexts.get(key);
            // A missing context, missing note or blank note shows "no note"; otherwise the
            // stripped note is trimmed to half the width.
            String note = sc == null || sc.note == null || sc.note.isBlank() ? "no note" : sc.note.strip();
            String preview = Theme.trim(this.field_22793, note, previewW);
            FlatButton row = new FlatButton(left(), y, innerWidth(), 20,
                    class_2561.method_43470(key), b -> {
                selected = key;
                method_41843();
            }).kind(FlatButton.Kind.ROW);
            row.trailing(() -> preview, () -> -9735815)
                    .selected(() -> key.equals(selected));
            this.method_37063(row);
            y += 20;
        }

        int ey = listBottom() + 8;
        if (selected != null) {
            var sc = contexts.get(selected);
            ey = section("Note for " + selected, ey);
            class_342 note = new class_342(this.field_22793, left() + 1, ey + 1, innerWidth() - 2, 18,
                    class_2561.method_43470("Server note"));
            note.method_1880(1000);
            note.method_1852(sc.note == null ? "" : sc.note);
            note.method_47404(class_2561.method_43470(
                    "What is this server? e.g. a skyblock server where rewards are coins"));
            // Every keystroke is written into the context's note at once.
            note.method_1863(s -> sc.note = s);
            this.method_37063(note);
            ey += 24;
            int memories = sc.memories == null ? 0 : sc.memories.size();
            this.method_37063(Ui.nav(col(0), ey, half(), "Memories", String.valueOf(memories),
                    "Extra facts about this server, each sent to the AI in full as a bullet point.", () -> {
                // The list is created on first use and stored on the context, so ListEditorScreen
                // edits a list that stays attached to it.
                if (sc.memories == null) {
                    sc.memories = new ArrayList<>();
                }
                ScreenCompat.open(field_22787, new ListEditorScreen(this, "Memories: " + selected,
                        "Facts about this server. Each one is sent to the AI in full.", sc.memories));
            }));
            this.method_37063(Ui.button(col(1), ey, half(), "Forget server", FlatButton.Kind.DANGER,
                    "Deletes this server's note and memories.", () -> {
                // Removes the note and memories together, and clears the selection so the editor
                // area goes back to the hint label.
                contexts.remove(selected);
                selected = null;
                method_41843();
            }));
        } else {
            label(keys.isEmpty() ? "Add a server below to get started." : "Select a server to edit its note and memories.",
                    left(), ey + 26, -9735815);
        }

        // Add-a-server row at the bottom.
        int ay = bottom() - 20;
        label("Add a server (full or partial address)", left(), ay - 12, -9735815);
        addField = new class_342(this.field_22793, left() + 1, ay + 1, innerWidth() - 62, 18,
                class_2561.method_43470("Server address"));
        addField.method_1880(128);
        addField.method_1852(addDraft);
        addField.method_1863(s -> addDraft = s);
        addField.method_47404(class_2561.method_43470("e.g. play.example.net"));
        this.method_37063(addField);
        this.method_37063(Ui.button(left() + innerWidth() - 56, ay, 56, "Add", FlatButton.Kind.PRIMARY,
                "Adds a context entry. A partial address matches any server whose address contains it.", this::add));
        label("Partial addresses match: 'example' also matches play.example.net.", left(), footerY() + 6,
                -9735815, innerWidth() - 90);
        addDone();
    }

    @Override
    protected void drawSurfaces(Canvas c) {
        Theme.box(c, left() - 4, listTop() - 2, innerWidth() + 8, visibleRows() * 20 + 4,
                -15921391, -14473428);
    }

    @Override
    protected void drawExtra(Canvas c, int mouseX, int mouseY) {
        if (contexts.isEmpty()) {
            Theme.centered(c, "No servers yet.", left() + innerWidth() / 2, listTop() + 6, -9735815);
        }
    }

    private void add() {
        // Addresses are stored stripped and lowercased: " Play.Example.NET " becomes
        // "play.example.net", and blank input does nothing.
        String key = addDraft.strip().toLowerCase(Locale.ROOT);
        if (key.isEmpty()) {
            return;
        }
        // An address that already exists keeps its note and memories and is simply selected.
        contexts.putIfAbsent(key, new ModConfig.ServerContext());
        selected = key;
        addDraft = "";
        List<String> keys = new ArrayList<>(contexts.keySet());
        int index = keys.indexOf(key);
        // Scrolls down just far enough to show the new row: index 9 with 5 visible rows sets
        // scrollRows to 5, showing rows 5 to 9. A row above the window is left out of view.
        if (index >= scrollRows + visibleRows()) {
            scrollRows = index - visibleRows() + 1;
        }
        method_41843();
    }

    @Override
    public boolean method_25404(class_11908 event) {
        int key = class_3675.method_15985(event).method_1444();
        // Key code 257 or 335 adds the typed address, only while the add field has focus.
        if ((key == 257 || key == 335) && addField != null && addField.method_25370()) {
            add();
            return true;
        }
        return super.method_25404(event);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Over the list area the wheel moves one row per notch whatever its magnitude, and the
        // event is consumed even at the ends; below the list it goes to the base screen.
        if (mouseY < listBottom()) {
            int before = scrollRows;
            scrollRows -= (int) Math.signum(scrollY);
            scrollRows = Math.max(0, Math.min(scrollRows, contexts.size() - visibleRows()));
            if (scrollRows != before) {
                method_41843();
            }
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }
}
