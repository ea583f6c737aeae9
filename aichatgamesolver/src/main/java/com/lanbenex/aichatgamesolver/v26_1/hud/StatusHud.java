package com.lanbenex.aichatgamesolver.v26_1.hud;

import com.lanbenex.aichatgamesolver.v26_1.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v26_1.ui.Ui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A small status panel drawn in the corner of the screen (no mouse needed) that follows the
 * pipeline: game detected -> AI thinking -> typing -> done / error. Auto-hides after a short
 * delay. Toggled by the HUD config option.
 */
public final class StatusHud {

    private StatusHud() {}

    public enum Phase { HIDDEN, DETECTED, THINKING, TYPING, DONE, ERROR }

    private static volatile Phase phase = Phase.HIDDEN;
    private static volatile String text = "";
    private static volatile long updatedAtMs = 0;

    /** Event that goes to the Activity log only, not the on-screen HUD. */
    public static void event(String message) {
        ErrorLog.info(message);
    }

    public static void detected(String detail) { set(Phase.DETECTED, detail); }
    public static void thinking(String detail) { set(Phase.THINKING, detail); }
    public static void typing(String detail) { set(Phase.TYPING, detail); }
    public static void done(String detail) { set(Phase.DONE, detail); }
    /** Errors also stay in the Activity log so they can be reviewed later. */
    public static void error(String message) { ErrorLog.error(message); set(Phase.ERROR, message); }

    private static void set(Phase p, String t) {
        phase = p;
        text = t == null ? "" : t;
        updatedAtMs = System.currentTimeMillis();
    }

    /** Hides stale states. */
    public static void tick() {
        // The volatile field is read once into a local, so the checks below all see the same
        // phase.
        Phase p = phase;
        if (p == Phase.HIDDEN) return;
        long idle = System.currentTimeMillis() - updatedAtMs;
        // Errors stay visible for 8 s and other phases for 4 s, counted from the last set() call.
        long hideAfter = p == Phase.ERROR ? 8000 : 4000;
        // This only ever hides the panel; the next set() call shows it again.
        if (idle > hideAfter) phase = Phase.HIDDEN;
    }

    public static void render(GuiGraphicsExtractor g) {
        // CONFIG may still be null before it is loaded, and in that case nothing is drawn.
        if (AiChatGameSolverClient.CONFIG == null || !AiChatGameSolverClient.CONFIG.hudEnabled) {
            return;
        }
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
            // HIDDEN already returned above, so this branch only completes the switch.
            default -> "";
        };
        boolean error = p == Phase.ERROR;
        int accent = error ? 0xFFE0706A : 0xFF5B8DEF;

        // The detail is wrapped to 150 px and capped at three lines; anything beyond that is not
        // shown.
        List<String> body = t.isEmpty() ? List.of() : Ui.wrap(font, t, 150);
        if (body.size() > 3) body = body.subList(0, 3);

        // Size the panel to the label and the wrapped detail
        int w = font.width(label);
        for (String line : body) w = Math.max(w, font.width(line));
        // This adds an 8 px left inset (2 px accent bar plus a gap) and 8 px of right padding.
        w += 16;
        // For example, a label with two body lines gives 8+8+20+3 = 39 px; a label alone gives 16
        // px.
        int h = 8 + 8 + body.size() * 10 + (body.isEmpty() ? 0 : 3);

        int x = 4, y = 4;
        g.fill(x, y, x + w, y + h, 0xF2131518);
        g.fill(x, y, x + 2, y + h, accent);

        int tx = x + 8;
        int ty = y + 4;
        g.text(font, label, tx, ty, error ? 0xFFE0706A : 0xFFE4E6E9, false);
        // 13 px below the label, which leaves the 3 px gap that is counted in h.
        ty += 13;

        for (String line : body) {
            g.text(font, line, tx, ty, 0xFFA0A6AD, false);
            ty += 10;
        }
    }
}
