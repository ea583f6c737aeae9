/*
 * Lets the user list, add, edit and delete per-server context entries, each a note plus a memory
 * list, stored in the client config's serverContexts map. The screen edits that map directly. Row
 * clicks set selected, the note field writes into the chosen entry, and changes to the map's keys
 * call rebuildWidgets so init redraws from the map. selected is an index into keys(), whose order
 * follows the map's iteration order, so init looks the key up again on every rebuild. Nothing
 * reaches disk until onClose saves the whole config.
 */
package com.lanbenex.aichatgamesolver.ui;

import com.lanbenex.aichatgamesolver.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.config.ConfigManager;
import com.lanbenex.aichatgamesolver.config.ModConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Extra description + memories the AI receives with every round, per server. */
public final class ServerContextScreen extends Screen {

    private static final int W = 320;
    private static final int ROWS = 3;

    private final Screen parent;
    /**
     * This is the config's own map object, so every change lands in the config at once and is
     * written out by the save in onClose.
     */
    private final Map<String, ModConfig.ServerContext> contexts;
    /**
     * -1 means no entry is selected; otherwise it is an index into keys().
     */
    private int selected = -1;
    private EditBox noteField;
    private EditBox addField;

    public ServerContextScreen(Screen parent) {
        super(Component.literal("Server Context"));
        this.parent = parent;
        this.contexts = AiChatGameSolverClient.CONFIG.serverContexts;
    }

    /**
     * Returns a fresh copy on each call, so callers hold a stable list while the map is changed by
     * remove or put.
     */
    private List<String> keys() {
        return new ArrayList<>(contexts.keySet());
    }

    @Override
    protected void init() {
        addRenderableWidget(new StringWidget(0, 15, this.width, 20, this.title, this.font));
        addRenderableWidget(Ui.hint(34, this.width,
                "§7Notes + memories are sent to the AI with every round on that server (matched by IP substring).",
                this.font));

        int x = this.width / 2 - W / 2;
        List<String> ks = keys();
        // Pulls back an index left stale by a removal. With an empty map it becomes -1.
        if (selected >= ks.size()) selected = ks.size() - 1;

        // --- server list (up to ROWS) ---
        int y = 48;
        // Only the first ROWS keys get list rows. Later keys stay in the map and can still reach
        // the edit panel when Add selects them.
        for (int i = 0; i < Math.min(ks.size(), ROWS); i++) {
            int idx = i;
            String key = ks.get(i);
            ModConfig.ServerContext sc = contexts.get(key);
            String preview = sc != null && sc.note != null && !sc.note.isBlank()
                    ? "§7" + sc.note : "§8(no note)";
            // The preview is cut to W - 60 px so the key and the note fit on the W - 40 wide
            // button.
            Button row = Button.builder(Component.literal("§b" + key + " §f→ "
                            + this.font.plainSubstrByWidth(preview, W - 60)),
                    b -> {
                        selected = idx;
                        rebuildWidgets();
                    }).bounds(x, y, W - 40, 20).build();
            row.setTooltip(Ui.tip("Click to edit this server's context."));
            addRenderableWidget(row);
            addRenderableWidget(Button.builder(Component.literal("✕"), b -> {
                contexts.remove(key);
                // Selection is cleared because removing a key shifts the indexes of the keys after
                // it.
                selected = -1;
                rebuildWidgets();
            }).bounds(x + W - 30, y, 30, 20).build());
            y += 22;
        }

        // --- edit panel for the selected server (fixed position below the full list) ---
        int ySel = 48 + ROWS * 22 + 6;
        if (selected >= 0 && !ks.isEmpty()) {
            String key = ks.get(selected);
            ModConfig.ServerContext sc = contexts.get(key);

            addRenderableWidget(new StringWidget(x, ySel, W, 10,
                    Component.literal("§fEditing: §b" + key), this.font));

            noteField = new EditBox(this.font, x, ySel + 12, W, 20, Component.literal("Server note"));
            noteField.setMaxLength(256);
            noteField.setValue(sc.note == null ? "" : sc.note);
            noteField.setHint(Component.literal("§8What is this server? e.g. 'BlockHaven — prison server, rewards are gems'"));
            // Each keystroke is written straight into the entry, so there is no apply step; the
            // save happens on Done.
            noteField.setResponder(s -> sc.note = s);
            noteField.setTooltip(Ui.tip("Sent to the AI with every round on this server. Describe the server's name, theme and rewards."));
            addRenderableWidget(noteField);

            addRenderableWidget(Ui.nav(x, ySel + 12 + 26, 156,
                    "§a🧠 Memories (" + (sc.memories == null ? 0 : sc.memories.size()) + ")",
                    "Extra remembered facts about this server, sent as bullet points (e.g. 'the currency is gems', 'gem rewards go to /warp shop').",
                    () -> {
                        // The list is created lazily, so the editor always receives a list that
                        // stays attached to this entry.
                        if (sc.memories == null) sc.memories = new ArrayList<>();
                        ScreenCompat.open(minecraft, new ListEditorScreen(
                                this, "Memories — " + key, sc.memories));
                    }));

            addRenderableWidget(Ui.nav(x + 160 + 4, ySel + 12 + 26, 156, "§cForget server",
                    "Deletes this server's note and memories.",
                    () -> {
                        contexts.remove(key);
                        selected = -1;
                        rebuildWidgets();
                    }));
        } else {
            addRenderableWidget(new StringWidget(x, ySel + 12, W, 10,
                    Component.literal("§8(select a server above, or add one below)"), this.font));
        }

        // --- add a server by address ---
        int yAdd = ySel + 66;
        // The field is recreated on every rebuild, so its text clears after Add or any selection
        // change.
        addField = new EditBox(this.font, x, yAdd, W - 116, 20, Component.literal("Server address"));
        addField.setMaxLength(128);
        addField.setHint(Component.literal("§8Server address or part of it, e.g. blockhaven.example"));
        addRenderableWidget(addField);
        Button add = Button.builder(Component.literal("Add"), b -> add()).bounds(x + W - 112, yAdd, 50, 20).build();
        add.setTooltip(Ui.tip("Adds a context entry for this server. A partial address works — it matches any server whose IP contains it."));
        addRenderableWidget(add);

        addRenderableWidget(Ui.nav(x, yAdd + 26, W, "Done", null, this::onClose));
        addRenderableWidget(new StringWidget(0, this.height - 24, this.width, 10,
                Component.literal("§8Saves when you press Done. Partial addresses match: 'blockhaven' also matches blockhaven.example:25565."),
                this.font));

        // The empty-state line is drawn at y 54, inside the otherwise empty list area.
        if (ks.isEmpty()) {
            addRenderableWidget(new StringWidget(0, 54, this.width, 10,
                    Component.literal("§8(no servers yet — type an address below and press Add)"), this.font));
        }
    }

    private void add() {
        // The key is trimmed and lowercased under Locale.ROOT, so "BlockHaven " and "blockhaven"
        // name the same entry.
        String key = addField.getValue().strip().toLowerCase(Locale.ROOT);
        // Blank input or an existing key is ignored silently, and the existing entry is left
        // untouched.
        if (key.isEmpty() || contexts.containsKey(key)) return;
        contexts.put(key, new ModConfig.ServerContext());
        List<String> ks = keys();
        // The new entry is selected by its position in a fresh key list, so the edit panel opens
        // for it.
        selected = ks.indexOf(key);
        rebuildWidgets();
    }

    @Override
    public void onClose() {
        // The whole config is saved on every close, including Escape, because Screen routes Escape
        // to onClose.
        ConfigManager.save(AiChatGameSolverClient.CONFIG);
        ScreenCompat.open(this.minecraft, this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while this screen is open.
        return false;
    }
}
