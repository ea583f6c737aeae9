package com.lanbenex.aichatgamesolver.hud;

import com.lanbenex.aichatgamesolver.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.ui.Ui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Small top-left feed showing what the mod is doing, drawn as an in-world overlay.
 * Phases: detected → thinking → typing → done, or error.
 *
 * <p>Events and errors are also appended to {@link ErrorLog} so the menu's
 * Error Logs entry can show the history.
 */
public final class StatusHud {

	private StatusHud() {}

	public enum Phase { HIDDEN, DETECTED, THINKING, TYPING, DONE, ERROR }

	private static volatile Phase phase = Phase.HIDDEN;
	private static volatile String text = "";
	private static volatile long updatedAtMs = 0;

	/** Generic event into the log buffer. */
	public static void event(String message) {
		ErrorLog.info(message);
	}

	public static void detected(String detail) { set(Phase.DETECTED, detail); }

	public static void thinking(String detail) { set(Phase.THINKING, detail); }

	public static void typing(String detail) { set(Phase.TYPING, detail); }

	public static void done(String detail) { set(Phase.DONE, detail); }

	public static void error(String message) {
		ErrorLog.error(message);
		set(Phase.ERROR, message);
	}

	private static void set(Phase p, String t) {
		phase = p;
		// A null detail becomes empty text, which render draws as a header with no body.
		text = t == null ? "" : t;
		updatedAtMs = System.currentTimeMillis();
	}

	/** Auto-hide the panel after a while with no update. */
	public static void tick() {
		Phase p = phase;
		if (p == Phase.HIDDEN) return;
		long idle = System.currentTimeMillis() - updatedAtMs;
		// Errors stay up 8 s and other phases 4 s, counted from the last update, so any new phase
		// restarts the timer.
		long timeout = (p == Phase.ERROR) ? 8000 : 4000;
		if (idle > timeout) phase = Phase.HIDDEN;
	}

	/** Draw the panel (no-op when hidden/disabled). */
	public static void render(GuiGraphicsExtractor g) {
		if (AiChatGameSolverClient.CONFIG == null || !AiChatGameSolverClient.CONFIG.hudEnabled) return;
		// Phase and text are copied to locals so one frame draws a single value of each even if
		// set runs meanwhile.
		Phase p = phase;
		if (p == Phase.HIDDEN) return;
		String t = text;

		Font font = Minecraft.getInstance().font;
		String label = switch (p) {
			case DETECTED -> "§6◉ Possible chat game detected";
			case THINKING -> "§b○ AI working…";
			case TYPING -> "§a⌨ Answering…";
			case DONE -> "§a✓ Done";
			case ERROR -> "§c✗ AI error — see menu → Error Logs";
			default -> "";
		};

		List<String> body = t.isEmpty() ? List.of() : Ui.wrap(font, (p == Phase.ERROR ? "§c" : "§f") + t, 140);
		// Body is wrapped at 140 px and capped at three lines; the rest is cut off.
		if (body.size() > 3) body = body.subList(0, 3);

		int w = font.width(label);
		for (String line : body) w = Math.max(w, font.width(line));
		// Text starts at x=12 and the panel at x=4, so +12 leaves 8 px on the left and 4 on the
		// right.
		w += 12;
		// 14 px header, 10 per body line, 5 padding: three lines give 49, with rows at y=21, 31,
		// 41.
		int h = 14 + body.size() * 10 + 5;
		int accent = switch (p) {
			case DETECTED -> 0xFFFFAA00;
			case THINKING -> 0xFF55FFFF;
			case TYPING, DONE -> 0xFF55FF55;
			case ERROR -> 0xFFFF5555;
			default -> 0xFF000000;
		};

		g.fill(4, 4, 4 + w, 4 + h, 0xA00E0E12);
		g.fill(4, 4, 4 + w, 5, accent);
		g.fill(4, 4, 6, 4 + h, accent);

		g.text(font, label, 12, 9, 0xFFFFFFFF, true);
		int y = 21;
		for (String line : body) {
			g.text(font, line, 12, y, 0xFFFFFFFF, true);
			y += 10;
		}
	}
}
