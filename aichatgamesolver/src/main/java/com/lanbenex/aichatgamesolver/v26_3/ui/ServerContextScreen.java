/*
 * Edits the per-server notes and memory lists in the client config's serverContexts map, working
 * on that map directly so every change lands in the config at once. The upper list shows one row
 * button per key, scrolled by whole rows. Clicking a row stores its key in selected and rebuilds,
 * which adds an editor for that server's note, a button opening ListEditorScreen on its memories,
 * and a button to forget it. The bottom field adds a new key, selects it and scrolls it into view.
 */
package com.lanbenex.aichatgamesolver.v26_3.ui;

import com.mojang.blaze3d.platform.InputConstants;
import com.lanbenex.aichatgamesolver.v26_3.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v26_3.compat.ScreenCompat;
import com.lanbenex.aichatgamesolver.v26_3.config.ModConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class ServerContextScreen extends ThemedScreen {
	private static final int EDITOR_H = 112;

	private final Map<String, ModConfig.ServerContext> contexts;
	private String selected;
	/**
	 * Index of the first key shown; clamped in build and when scrolling.
	 */
	private int scrollRows;
	private EditBox addField;
	/**
	 * Holds the address field's text across rebuilds.
	 */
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
		// The list area is cut into 20-pixel rows, never fewer than one.
		return Math.max(1, (listBottom() - listTop()) / 20);
	}

	@Override
	protected void build() {
		List<String> keys = new ArrayList<>(contexts.keySet());
		// Drops a selection whose server has since been removed.
		if (selected != null && !contexts.containsKey(selected)) selected = null;
		// Keeps the first shown row between 0 and the start of the last full page: with 3 keys and
		// 5 visible rows the inner minimum is -2, so the result is 0.
		scrollRows = Math.max(0, Math.min(scrollRows, keys.size() - visibleRows()));

		section("Servers", top());
		int y = listTop();
		int previewW = innerWidth() / 2;
		for (int i = scrollRows; i < Math.min(keys.size(), scrollRows + visibleRows()); i++) {
			String key = keys.get(i);
			ModConfig.ServerContext sc = contexts.get(key);
			// A missing context or blank note shows as "no note"; otherwise the stripped note is
			// cut to half the width for the right-hand preview.
			String note = sc == null || sc.note == null || sc.note.isBlank() ? "no note" : sc.note.strip();
			String preview = Theme.trim(font, note, previewW);
			// Each row's callback captures its own key.
			FlatButton row = new FlatButton(left(), y, innerWidth(), 20, Component.literal(key), b -> {
				selected = key;
				rebuildWidgets();
			}).kind(FlatButton.Kind.ROW);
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
			// Every keystroke is written straight into the context's note.
			note.setResponder(s -> sc.note = s);
			addRenderableWidget(note);
			ey += 24;
			int memories = sc.memories == null ? 0 : sc.memories.size();
			addRenderableWidget(Ui.nav(col(0), ey, half(), "Memories", String.valueOf(memories),
					"Extra facts about this server, each sent to the AI in full as a bullet point.", () -> {
						// Creates the memory list on first use, so the list editor changes the
						// list stored in the context.
						if (sc.memories == null) sc.memories = new ArrayList<>();
						ScreenCompat.open(minecraft, new ListEditorScreen(this, "Memories: " + selected,
								"Facts about this server. Each one is sent to the AI in full.", sc.memories));
					}));
			addRenderableWidget(Ui.button(col(1), ey, half(), "Forget server", FlatButton.Kind.DANGER,
					"Deletes this server's note and memories.", () -> {
						// Removing the key drops its note and memories together.
						contexts.remove(selected);
						selected = null;
						rebuildWidgets();
					}));
		} else {
			String msg = keys.isEmpty() ? "Add a server below to get started."
					: "Select a server to edit its note and memories.";
			label(msg, left(), ey + 26, 0xFF6B7179);
		}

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
		// Keys are stored stripped and lower-cased, so addresses differing only in case share one
		// entry; putIfAbsent keeps any existing note and memories for that key.
		String key = addDraft.strip().toLowerCase(Locale.ROOT);
		if (key.isEmpty()) return;
		contexts.putIfAbsent(key, new ModConfig.ServerContext());
		selected = key;
		addDraft = "";
		List<String> keys = new ArrayList<>(contexts.keySet());
		int index = keys.indexOf(key);
		// When the key lies below the visible page it becomes the bottom row: with 4 visible rows
		// and the key at index 6, scrollRows becomes 3 and rows 3 to 6 show.
		if (index >= scrollRows + visibleRows()) scrollRows = index - visibleRows() + 1;
		rebuildWidgets();
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		int key = InputConstants.getKey(event).getValue();
		// Enter keys add the server while the address field has focus
		if ((key == 40 || key == 88)
				&& addField != null && addField.isFocused()) {
			add();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		// Only the area above the editor scrolls the list; elsewhere the event goes to the parent
		// screen.
		if (mouseY < listBottom()) {
			int before = scrollRows;
			// Moves one row per event whatever the wheel amount, using only its sign.
			scrollRows -= (int) Math.signum(scrollY);
			scrollRows = Math.max(0, Math.min(scrollRows, contexts.size() - visibleRows()));
			if (scrollRows != before) rebuildWidgets();
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}
}
