/*
 * Drives a small status box in the top-left corner that reports each step of answering a chat
 * game. The pipeline calls detected, thinking, typing, done or error, each of which goes through
 * set to store the phase, the text and the update time. tick hides the box once it has gone
 * unchanged for long enough, and render draws the current phase label with up to three wrapped
 * lines of detail. error also records the message in ErrorLog, while event only logs and leaves
 * the box alone.
 */
package com.lanbenex.aichatgamesolver.v26_3.hud;

import com.lanbenex.aichatgamesolver.v26_3.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v26_3.ui.Ui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class StatusHud {
    /**
     * These volatile fields are written by set and read by tick and render; render copies phase
     * and text into locals once so that a single frame draws consistent values.
     */
    private static volatile Phase phase = Phase.HIDDEN;
    private static volatile String text = "";
    private static volatile long updatedAtMs = 0;

    public enum Phase {
        HIDDEN,
        DETECTED,
        THINKING,
        TYPING,
        DONE,
        ERROR
    }

    private StatusHud() {
    }

    /**
     * This only adds an INFO entry to the activity log and never changes the phase or the text
     * shown.
     */
    public static void event(String message) {
        ErrorLog.info(message);
    }

    public static void detected(String detail) {
        set(Phase.DETECTED, detail);
    }

    public static void thinking(String detail) {
        set(Phase.THINKING, detail);
    }

    public static void typing(String detail) {
        set(Phase.TYPING, detail);
    }

    public static void done(String detail) {
        set(Phase.DONE, detail);
    }

    public static void error(String message) {
        ErrorLog.error(message);
        set(Phase.ERROR, message);
    }

    private static void set(Phase p, String t) {
        phase = p;
        text = t == null ? "" : t;
        updatedAtMs = System.currentTimeMillis();
    }

    // Hides the HUD after a period without updates; errors stay visible longer.
    public static void tick() {
        Phase p = phase;
        if (p == Phase.HIDDEN) {
            return;
        }
        long idle = System.currentTimeMillis() - updatedAtMs;
        // For example, done at t=0 stays on screen until the first tick after 4000 ms, while an
        // error stays until the first tick after 8000 ms.
        if (idle > (p == Phase.ERROR ? 8000 : 4000)) {
            phase = Phase.HIDDEN;
        }
    }

    public static void render(GuiGraphicsExtractor g) {
        if (AiChatGameSolverClient.CONFIG == null || !AiChatGameSolverClient.CONFIG.hudEnabled) {
            return;
        }
        Phase p = phase;
        if (p == Phase.HIDDEN) {
            return;
        }
        String t = text;
        Font font = Minecraft.getInstance().font;
        // The label is chosen by the enum's ordinal position, so reordering Phase changes which
        // label each phase shows; HIDDEN has already returned above.
        String label = switch (p.ordinal()) {
            case 1 -> "Chat game detected";
            case 2 -> "AI is working…";
            case 3 -> "Answering…";
            case 4 -> "Done";
            case 5 -> "AI error, see Activity log";
            default -> "";
        };
        boolean error = p == Phase.ERROR;
        int accent = error ? -2068374 : -10777105;
        // The detail is wrapped to a width of 150 and then cut to its first three lines.
        List<String> body = t.isEmpty() ? List.of() : Ui.wrap(font, t, 150);
        if (body.size() > 3) {
            body = body.subList(0, 3);
        }
        int w = font.width(label);
        for (String line : body) {
            w = Math.max(w, font.width(line));
        }
        w += 16;
        // For example, two body lines give h = 16 + 20 + 3 = 39; with no detail the box is 16 tall
        // and holds only the label.
        int h = 16 + (body.size() * 10) + (body.isEmpty() ? 0 : 3);
        g.fill(4, 4, 4 + w, 4 + h, -233630440);
        // This draws a two-pixel strip in the accent colour down the left edge of the box.
        g.fill(4, 4, 6, 4 + h, accent);
        g.text(font, label, 12, 8, error ? -2068374 : -1775895, false);
        int y = 21;
        for (String line : body) {
            g.text(font, line, 12, y, -6248787, false);
            y += 10;
        }
    }
}
