/*
 * Holds one global phase, its detail text and its update time in volatile fields, so any thread
 * can set them while tick and render read them. Each setter restarts the timeout, and tick hides
 * the HUD after a set time without updates. While the phase is not HIDDEN, render draws a label,
 * up to three wrapped detail lines and an accent bar in the top-left corner. Errors also go to
 * ErrorLog, while event logs without changing the phase.
 */
package com.lanbenex.aichatgamesolver.v1_21_11.hud;

import com.lanbenex.aichatgamesolver.v1_21_11.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v1_21_11.ui.Ui;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/** Small corner HUD showing the current pipeline phase. */
public final class StatusHud {
    private StatusHud() {}

    public enum Phase { HIDDEN, DETECTED, THINKING, TYPING, DONE, ERROR }

    private static volatile Phase phase = Phase.HIDDEN;

    /** Record a diagnostic event in the Activity log without disturbing the HUD phase. */
    public static void event(String message) { ErrorLog.info(message); }

    private static volatile String text = "";
    private static volatile long updatedAtMs;

    public static void detected(String detail) { set(Phase.DETECTED, detail); }
    public static void thinking(String detail) { set(Phase.THINKING, detail); }
    public static void typing(String detail) { set(Phase.TYPING, detail); }
    public static void done(String detail) { set(Phase.DONE, detail); }

    public static void error(String message) {
        ErrorLog.error(message);
        set(Phase.ERROR, message);
    }

    private static void set(Phase p, String t) {
        // The three fields are written one by one, so a reader can briefly see the new phase with
        // the old text; render reads each once into locals.
        phase = p;
        text = t == null ? "" : t;
        updatedAtMs = System.currentTimeMillis();
    }

    public static void tick() {
        Phase p = phase;
        if (p == Phase.HIDDEN) return;
        long idle = System.currentTimeMillis() - updatedAtMs;
        // A DONE set at t=0 stays shown until the first tick after 4000 ms, and an ERROR until
        // after 8000 ms.
        if (idle > (p == Phase.ERROR ? 8000 : 4000)) phase = Phase.HIDDEN;
    }

    public static void render(class_332 g) {
        if (AiChatGameSolverClient.CONFIG == null || !AiChatGameSolverClient.CONFIG.hudEnabled) return;
        Phase p = phase;
        if (p == Phase.HIDDEN) return;
        String t = text;

        class_327 font = class_310.method_1551().field_1772;
        String label = switch (p) {
            case DETECTED -> "Chat game detected";
            case THINKING -> "AI is working…";
            case TYPING -> "Answering…";
            case DONE -> "Done";
            case ERROR -> "AI error, see Activity log";
            default -> "";
        };
        boolean error = p == Phase.ERROR;
        int accent = error ? 0xFFE0706A : 0xFF5B8DEF;

        // Wrap the detail text to at most 3 lines.
        List<String> body = t.isEmpty() ? List.of() : Ui.wrap(font, t, 150);
        if (body.size() > 3) body = body.subList(0, 3);
        int w = font.method_1727(label);
        for (String line : body) w = Math.max(w, font.method_1727(line));
        w += 16;
        // The height is 16 for the label row, plus 10 for each detail line and 3 padding when
        // there is a body, so three lines give 16+30+3=49.
        int h = 16 + body.size() * 10 + (body.isEmpty() ? 0 : 3);

        g.method_25294(4, 4, 4 + w, 4 + h, 0xF2131518); // ~95% opaque dark grey
        g.method_25294(4, 4, 6, 4 + h, accent);
        g.method_51433(font, label, 12, 8, error ? 0xFFE0706A : 0xFFE4E6E9, false);
        int y = 21;
        for (String line : body) {
            g.method_51433(font, line, 12, y, 0xFFA0A6AD, false);
            y += 10;
        }
    }
}
