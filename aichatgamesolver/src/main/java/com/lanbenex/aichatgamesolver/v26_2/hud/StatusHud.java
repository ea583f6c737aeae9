package com.lanbenex.aichatgamesolver.v26_2.hud;

import com.lanbenex.aichatgamesolver.v26_2.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v26_2.ui.Ui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Minimal, low-clutter "is it working?" HUD shown only while a round has
 * recent activity. Errors are surfaced here too (and appended to
 * {@link ErrorLog}) so nothing is lost.
 */
public final class StatusHud {
    private StatusHud() {
    }

    public enum Phase { HIDDEN, DETECTED, THINKING, TYPING, DONE, ERROR }

    private static volatile Phase phase = Phase.HIDDEN;
    private static volatile String text = "";
    private static volatile long updatedAtMs;

    /**
     * Only logs; the visible phase and text stay as they were.
     */
    public static void event(String message) {
        ErrorLog.info(message);
    }

    public static void detected(String detail) { set(Phase.DETECTED, detail); }
    public static void thinking(String detail) { set(Phase.THINKING, detail); }
    public static void typing(String detail) { set(Phase.TYPING, detail); }
    public static void done(String detail) { set(Phase.DONE, detail); }

    /**
     * Logged before the phase changes, so the entry exists even when the HUD is disabled or
     * already hidden.
     */
    public static void error(String message) {
        ErrorLog.error(message);
        set(Phase.ERROR, message);
    }

    private static void set(Phase p, String t) {
        phase = p;
        text = t == null ? "" : t;
        updatedAtMs = System.currentTimeMillis();
    }

    /** Called from the client tick: HUD fades out after a short idle window. */
    public static void tick() {
        Phase p = phase;
        if (p == Phase.HIDDEN) return;
        long idle = System.currentTimeMillis() - updatedAtMs;
        long grace = p == Phase.ERROR ? 8000 : 4000; // errors linger a little longer
        // Every set() resets updatedAtMs, so repeated updates within the grace window keep the
        // panel up.
        if (idle > grace) phase = Phase.HIDDEN;
    }

    public static void render(GuiGraphicsExtractor g) {
        // Nothing is drawn before the config exists or while the HUD is turned off.
        if (AiChatGameSolverClient.CONFIG == null || !AiChatGameSolverClient.CONFIG.hudEnabled) return;
        Phase p = phase;
        if (p == Phase.HIDDEN) return;
        String t = text;
        Font font = Minecraft.getInstance().font;
        String label = switch (p) {
            case DETECTED -> "Chat game detected";
            case THINKING -> "AI is working…";
            case TYPING -> "Answering…";
            case DONE -> "Done";
            case ERROR -> "AI error, see Activity log";
            default -> "";
        };
        boolean error = p == Phase.ERROR;
        int accent = error ? -2068374 : -10777105;

        // Wrap details to at most three lines so they never overflow the panel.
        List<String> body = t.isEmpty() ? List.of() : Ui.wrap(font, t, 150);
        // Wrapped text past three lines is dropped without any marker.
        if (body.size() > 3) body = body.subList(0, 3);

        int w = font.width(label);
        for (String line : body) w = Math.max(w, font.width(line));
        // Adds 8 px of padding on each side of the widest line.
        w += 16;
        int h = 16 + body.size() * 10 + (body.isEmpty() ? 0 : 3);
        // Panel background plus a coloured accent bar on the left edge.
        g.fill(4, 4, 4 + w, 4 + h, -233630440);
        g.fill(4, 4, 6, 4 + h, accent);
        g.text(font, label, 12, 8, error ? -2068374 : -1775895, false);
        // Detail lines start below the label, which is drawn at y = 8.
        int y = 21;
        for (String line : body) {
            g.text(font, line, 12, y, -6248787, false);
            y += 10;
        }
    }
}
