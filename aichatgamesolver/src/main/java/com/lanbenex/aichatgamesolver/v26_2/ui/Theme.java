package com.lanbenex.aichatgamesolver.v26_2.ui;

import net.minecraft.client.gui.Font;

/**
 * The mod's visual identity: a near-black panel with a single blue accent.
 *
 * <p>Colors are ARGB ints, as {@code Canvas.fill} expects. Drawing helpers for borders,
 * text alignment and the themed widgets live here too.
 */
public final class Theme {
    // Surfaces.
    public static final int PANEL = 0xF2131518;
    public static final int PANEL_BORDER = 0xFF2A2E34;
    public static final int DIVIDER = 0xFF23272C;
    public static final int INSET = 0xFF0D0F11;

    // Text.
    public static final int TEXT = 0xFFE4E6E9;
    public static final int TEXT_DIM = 0xFFA0A6AD;
    public static final int TEXT_MUTED = 0xFF6B7179;

    // Interactive states.
    public static final int ACCENT = 0xFF5B8DEF;
    public static final int ACCENT_HOVER = 0xFF6F9CF2;
    /**
     * Same hue as ACCENT at alpha 0x40, about a quarter opacity.
     */
    public static final int ACCENT_SOFT = 0x405B8DEF;
    public static final int DANGER = 0xFFE0706A;
    public static final int BUTTON = 0xFF1C1F24;
    public static final int BUTTON_HOVER = 0xFF262A30;
    public static final int BUTTON_BORDER = 0xFF30353C;
    /**
     * Translucent white that lightens whatever lies beneath it.
     */
    public static final int ROW_HOVER = 0x14FFFFFF;

    private Theme() {
    }

    /** Draws a one-pixel border around the rectangle. */
    public static void outline(Canvas c, int x, int y, int w, int h, int color) {
        c.fill(x, y, x + w, y + 1, color);
        c.fill(x, y + h - 1, x + w, y + h, color);
        // The side strips skip the top and bottom rows, so corners are painted once. This matters
        // for translucent colors.
        c.fill(x, y + 1, x + 1, y + h - 1, color);
        c.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /** Fills a rectangle and draws its one-pixel border. */
    public static void box(Canvas c, int x, int y, int w, int h, int fill, int border) {
        c.fill(x, y, x + w, y + h, fill);
        outline(c, x, y, w, h, border);
    }

    /** Draws text horizontally centered on {@code cx}. */
    public static void centered(Canvas c, String s, int cx, int y, int color) {
        c.text(s, cx - c.font().width(s) / 2, y, color);
    }

    /** Draws text whose right edge lands on {@code rightX}. */
    public static void right(Canvas c, String s, int rightX, int y, int color) {
        c.text(s, rightX - c.font().width(s), y, color);
    }

    /**
     * Clamps {@code s} to {@code maxWidth} pixels, ending with an ellipsis when it was
     * too long.
     */
    public static String trim(Font font, String s, int maxWidth) {
        if (font.width(s) <= maxWidth) {
            return s;
        }
        String ell = "…";
        // Reserves room for the ellipsis. Max guards widths narrower than the ellipsis itself.
        return font.plainSubstrByWidth(s, Math.max(0, maxWidth - font.width(ell))) + ell;
    }

    /** A section heading: a muted label followed by a hairline divider. */
    public static void section(Canvas c, String title, int x, int y, int w) {
        c.text(title, x, y, TEXT_MUTED);
        // The divider starts 6px after the title and is skipped when the title fills the width.
        int tw = c.font().width(title) + 6;
        if (tw < w) {
            // y+4 sits at roughly mid-height of the 8px text.
            c.fill(x + tw, y + 4, x + w, y + 5, DIVIDER);
        }
    }

    /**
     * Draws a {@link FlatButton} as a flat, themed control instead of the vanilla button
     * texture, with an optional right-aligned trailing text.
     */
    static void drawButton(Canvas c, FlatButton b) {
        int x = b.getX();
        int y = b.getY();
        int w = b.getWidth();
        int h = b.getHeight();
        boolean hot = b.active && b.isHoveredOrFocused();
        Font font = c.font();

        int text = b.active ? TEXT : TEXT_MUTED;
        switch (b.kind()) {
            case PRIMARY -> {
                // A disabled primary button drops the accent and uses the plain button fill.
                int fill = !b.active ? BUTTON : (hot ? ACCENT_HOVER : ACCENT);
                c.fill(x, y, x + w, y + h, fill);
                text = b.active ? 0xFFFFFFFF : TEXT_MUTED;
            }
            case ROW -> {
                if (b.selected()) {
                    c.fill(x, y, x + w, y + h, ACCENT_SOFT);
                    c.fill(x, y, x + 2, y + h, ACCENT); // accent bar on the chosen row
                } else if (hot) {
                    c.fill(x, y, x + w, y + h, ROW_HOVER);
                }
            }
            default -> {
                box(c, x, y, w, h, hot ? BUTTON_HOVER : BUTTON, hot ? ACCENT : BUTTON_BORDER);
                if (b.kind() == FlatButton.Kind.DANGER && b.active) {
                    text = DANGER;
                }
            }
        }

        // The leading label gets the room left after the trailing text and padding.
        String label = b.getMessage().getString();
        String trailing = b.trailingText();
        // Centers 8px-tall text vertically. At h=20 it sits 6px down.
        int ty = y + (h - 8) / 2;
        // Only non-ROW buttons without trailing text are centered. ROW buttons stay left-aligned.
        if (trailing == null && b.kind() != FlatButton.Kind.ROW) {
            centered(c, trim(font, label, w - 8), x + w / 2, ty, text);
            return;
        }
        int pad = 8;
        // Trailing text reserves its width plus an 8px gap from the label.
        int trailW = trailing == null ? 0 : font.width(trailing) + 8;
        c.text(trim(font, label, w - pad * 2 - trailW), x + pad, ty, text);
        if (trailing != null) {
            right(c, trailing, x + w - pad, ty, b.active ? b.trailingColor() : TEXT_MUTED);
        }
    }

    /**
     * Draws a {@link FlatSlider}: a dark track with an accent fill up to the knob, and the
     * value right-aligned. The label stays on the left.
     */
    static void drawSlider(Canvas c, FlatSlider s) {
        int x = s.getX();
        int y = s.getY();
        int w = s.getWidth();
        int h = s.getHeight();
        boolean hot = s.active && s.isHoveredOrFocused();

        box(c, x, y, w, h, hot ? BUTTON_HOVER : BUTTON, hot ? ACCENT : BUTTON_BORDER);
        // Filled portion, and a brighter knob at its end.
        int inner = w - 2;
        // At w=100 and fraction 0.5, inner is 98, filled is 49 and the knob starts at x+49.
        int filled = (int) Math.round(inner * s.fraction());
        c.fill(x + 1, y + 1, x + 1 + filled, y + h - 1, ACCENT_SOFT);
        // Clamped so the 2px knob stays inside the border: at x+1 for an empty track, ending at
        // x+w-1 for a full one.
        int knob = Math.max(x + 1, Math.min(x + w - 3, x + 1 + filled - 1));
        c.fill(knob, y + 1, knob + 2, y + h - 1, ACCENT);

        Font font = c.font();
        int ty = y + (h - 8) / 2;
        String value = s.valueText();
        right(c, value, x + w - 8, ty, TEXT);
        // The 24px covers the left pad, the right pad and an 8px gap before the value.
        c.text(trim(font, s.label(), w - 24 - font.width(value)), x + 8, ty, TEXT_DIM);
    }

    /**
     * Paints the window chrome for a {@link BaseScreen}: panel, title, divider and footer
     * rule.
     */
    static void panel(Canvas c, BaseScreen s) {
        box(c, s.px, s.py, s.pw, s.ph, PANEL, PANEL_BORDER);
        // Accent stripe along the top edge.
        c.fill(s.px, s.py, s.px + s.pw, s.py + 2, ACCENT);
        int lx = s.px + 12;
        int maxW = s.pw - 24;
        Font font = c.font();
        c.text(trim(font, s.getTitle().getString(), maxW), lx, s.py + 10, TEXT);
        String sub = s.subtitle();
        if (sub != null && !sub.isEmpty()) {
            // The subtitle line is skipped when null or empty. The title sits at py+10 and the
            // subtitle at py+22, both above the divider at py+36.
            c.text(trim(font, sub, maxW), lx, s.py + 22, s.subtitleColor());
        }
        c.fill(s.px + 1, s.py + 36, s.px + s.pw - 1, s.py + 36 + 1, DIVIDER);
        // The footer rule sits 32px above the panel's bottom edge, leaving room for the footer
        // buttons.
        int fy = s.py + s.ph - 32;
        c.fill(s.px + 1, fy, s.px + s.pw - 1, fy + 1, DIVIDER);
    }
}
