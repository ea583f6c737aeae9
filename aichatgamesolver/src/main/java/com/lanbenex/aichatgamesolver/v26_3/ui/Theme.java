package com.lanbenex.aichatgamesolver.v26_3.ui;

import net.minecraft.client.gui.Font;

/**
 * Shared colours and flat-fill drawing primitives for the screens' panels, buttons and
 * sliders.
 */
public final class Theme {

    /** Panel chrome, each argb. */
    public static final int PANEL = 0xF2131518;
    /**
     * Colours are ARGB. PANEL's F2 alpha makes the panel slightly see-through.
     */
    public static final int PANEL_BORDER = 0xFF2A2E34;

    public static final int DIVIDER = 0xFF23272C;
    public static final int INSET = 0xFF0D0F11;

    public static final int TEXT = 0xFFE4E6E9;
    public static final int TEXT_DIM = 0xFFA0A6AD;
    public static final int TEXT_MUTED = 0xFF6B7179;

    /** The colour carrying the "on / selected" state. */
    public static final int ACCENT = 0xFF5B8DEF;
    public static final int ACCENT_HOVER = 0xFF6F9CF2;
    /**
     * Alpha 0x40 gives the accent at about a quarter opacity for selected rows.
     */
    public static final int ACCENT_SOFT = 0x405B8DEF;
    public static final int DANGER = 0xFFE0706A;

    public static final int BUTTON = 0xFF1C1F24;
    public static final int BUTTON_HOVER = 0xFF262A30;
    public static final int BUTTON_BORDER = 0xFF30353C;

    /**
     * White at alpha 0x14 lightens whatever is beneath it, not a fixed colour.
     */
    public static final int ROW_HOVER = 0x14FFFFFF;

    private Theme() {
    }

    /** 1px border around an already-filled rectangle. */
    public static void outline(Canvas c, int x, int y, int w, int h, int color) {
        c.fill(x, y, x + w, y + 1, color);
        c.fill(x, y + h - 1, x + w, y + h, color);
        // The side strips skip the corner pixels already drawn by the top and bottom strips, so
        // translucent borders aren't doubled at the corners.
        c.fill(x, y + 1, x + 1, y + h - 1, color);
        c.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /** Filled rectangle with a 1px border. */
    public static void box(Canvas c, int x, int y, int w, int h, int fill, int border) {
        c.fill(x, y, x + w, y + h, fill);
        outline(c, x, y, w, h, border);
    }

    public static void centered(Canvas c, String s, int cx, int y, int color) {
        // Integer halving puts odd-width text 1px left of true centre.
        c.text(s, cx - c.font().width(s) / 2, y, color);
    }

    public static void right(Canvas c, String s, int rightX, int y, int color) {
        c.text(s, rightX - c.font().width(s), y, color);
    }

    /** Trim {@code s} with an ellipsis so it fits {@code maxWidth} px. */
    public static String trim(Font font, String s, int maxWidth) {
        if (font.width(s) <= maxWidth) return s;
        String ellipsis = "…";
        // Clamped at 0. A width narrower than the ellipsis still returns the ellipsis and can
        // overflow.
        int budget = Math.max(0, maxWidth - font.width(ellipsis));
        return font.plainSubstrByWidth(s, budget) + ellipsis;
    }

    /** Section heading plus a faint rule filling the rest of the row. */
    public static void section(Canvas c, String title, int x, int y, int w) {
        c.text(title, x, y, TEXT_MUTED);
        int tw = c.font().width(title) + 6;
        // The rule is drawn only when space remains after the title and its 6px gap.
        if (tw < w) c.fill(x + tw, y + 4, x + w, y + 5, DIVIDER);
    }

    /** Render a {@link FlatButton}; kept here next to the rest of the theme primitives. */
    static void drawButton(Canvas c, FlatButton b) {
        int x = b.getX(), y = b.getY(), w = b.getWidth(), h = b.getHeight();
        boolean hot = b.active && b.isHoveredOrFocused();
        Font font = c.font();
        // text colours first; each case only overrides what differs from the defaults
        int text = b.active ? Theme.TEXT : Theme.TEXT_MUTED;
        switch (b.kind()) {
            case PRIMARY -> {
                c.fill(x, y, x + w, y + h, !b.active ? Theme.BUTTON
                        : hot ? Theme.ACCENT_HOVER : Theme.ACCENT);
                // Active primary text is pure white to contrast with the accent fill.
                text = b.active ? 0xFFFFFFFF : Theme.TEXT_MUTED;
            }
            case ROW -> {
                if (b.selected()) {
                    c.fill(x, y, x + w, y + h, Theme.ACCENT_SOFT);
                    c.fill(x, y, x + 2, y + h, Theme.ACCENT);
                } else if (hot) {
                    c.fill(x, y, x + w, y + h, Theme.ROW_HOVER);
                }
            }
            default -> { // SECONDARY, DANGER
                Theme.box(c, x, y, w, h, hot ? Theme.BUTTON_HOVER : Theme.BUTTON,
                        hot ? Theme.ACCENT : Theme.BUTTON_BORDER);
                if (b.kind() == FlatButton.Kind.DANGER && b.active) {
                    text = Theme.DANGER;
                }
            }
        }
        String label = b.getMessage().getString();
        String trailing = b.trailingText();
        // Vertically centres 8px-high text. For example, h = 20 gives an offset of 6.
        int ty = y + (h - 8) / 2;
        if (trailing == null && b.kind() != FlatButton.Kind.ROW) {
            // plain centred label with a little breathing room
            c.text(Theme.trim(font, label, w - 8), x + w / 2 - font.width(
                    Theme.trim(font, label, w - 8)) / 2, ty, text);
        } else {
            // left label + right value (ROW / value buttons)
            int pad = 8;
            // Reserves the trailing value's width plus an 8px gap before the label is trimmed.
            int trailW = trailing == null ? 0 : font.width(trailing) + 8;
            c.text(Theme.trim(font, label, w - pad * 2 - trailW), x + pad, ty, text);
            if (trailing != null) {
                Theme.right(c, trailing, x + w - pad, ty,
                        b.active ? b.trailingColor() : Theme.TEXT_MUTED);
            }
        }
    }

    /** Render a {@link FlatSlider}. */
    static void drawSlider(Canvas c, FlatSlider s) {
        int x = s.getX(), y = s.getY(), w = s.getWidth(), h = s.getHeight();
        boolean hot = s.active && s.isHoveredOrFocused();
        Theme.box(c, x, y, w, h,
                hot ? Theme.BUTTON_HOVER : Theme.BUTTON,
                hot ? Theme.ACCENT : Theme.BUTTON_BORDER);
        // fill
        int inner = w - 2;
        // The fill spans the width inside the 1px borders. For example, w = 100 at fraction 0.5
        // fills 49px.
        int filled = (int) Math.round(inner * s.fraction());
        c.fill(x + 1, y + 1, x + 1 + filled, y + h - 1, Theme.ACCENT_SOFT);
        // Keeps the 2px knob inside the borders: at x+1 when empty and at x+w-3 when full.
        int knob = Math.max(x + 1, Math.min(x + w - 3, x + 1 + filled - 1));
        c.fill(knob, y + 1, knob + 2, y + h - 1, Theme.ACCENT);
        // value + label
        Font font = c.font();
        int ty = y + (h - 8) / 2;
        String value = s.valueText();
        Theme.right(c, value, x + w - 8, ty, Theme.TEXT);
        // The label keeps 8px margins on both sides and an 8px gap before the right-aligned value.
        c.text(Theme.trim(font, s.label(), w - 24 - font.width(value)), x + 8, ty, Theme.TEXT_DIM);
    }

    /**
     * The window chrome of a {@link BaseScreen}: panel, accent rule, header with title and
     * subtitle, and the footer divider.
     */
    static void panel(Canvas c, BaseScreen s) {
        Theme.box(c, s.px, s.py, s.pw, s.ph, Theme.PANEL, Theme.PANEL_BORDER);
        // The 2px accent strip covers the top border line.
        c.fill(s.px, s.py, s.px + s.pw, s.py + 2, Theme.ACCENT);

        int lx = s.px + 12;
        int maxW = s.pw - 24;
        Font font = c.font();
        c.text(Theme.trim(font, s.getTitle().getString(), maxW), lx, s.py + 10, Theme.TEXT);
        String sub = s.subtitle();
        if (sub != null && !sub.isEmpty()) {
            c.text(Theme.trim(font, sub, maxW), lx, s.py + 22, s.subtitleColor());
        }
        // The header divider sits at a fixed 36px below the panel top, below the subtitle row.
        c.fill(s.px + 1, s.py + 36, s.px + s.pw - 1,
                s.py + 36 + 1, Theme.DIVIDER);

        // The footer divider leaves a fixed 32px strip for the footer buttons.
        int fy = s.py + s.ph - 32;
        c.fill(s.px + 1, fy, s.px + s.pw - 1, fy + 1, Theme.DIVIDER);
    }
}
