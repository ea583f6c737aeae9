package com.lanbenex.aichatgamesolver.v1_21_11.ui;

import net.minecraft.class_327;

/** Shared look of every mod screen: one dark flat palette plus the box/outline/truncation
 *  primitives the screens build from. */
public final class Theme {

    // Panel chrome.
    public static final int PANEL = 0xF2131518;
    public static final int PANEL_BORDER = 0xFF2A2E34;
    public static final int DIVIDER = 0xFF23272C;
    public static final int INSET = 0xFF0D0F11;

    // Text.
    public static final int TEXT = 0xFFE4E6E9;
    public static final int TEXT_DIM = 0xFFA0A6AD;
    public static final int TEXT_MUTED = 0xFF6B7179;

    // Accent.
    public static final int ACCENT = 0xFF5B8DEF;
    public static final int ACCENT_HOVER = 0xFF6F9CF2;
    /**
     * The accent at alpha 0x40, used as a selection tint.
     */
    public static final int ACCENT_SOFT = 0x405B8DEF;

    // Status / danger.
    public static final int DANGER = 0xFFE0706A;

    // Controls.
    public static final int BUTTON = 0xFF1C1F24;
    public static final int BUTTON_HOVER = 0xFF262A30;
    public static final int BUTTON_BORDER = 0xFF30353C;
    /**
     * A faint white overlay, so hover works over any fill.
     */
    public static final int ROW_HOVER = 0x14FFFFFF;

    private Theme() {
    }

    /** 1px frame around a rect, in the given ARGB colour. */
    public static void outline(Canvas c, int x, int y, int w, int h, int color) {
        c.fill(x, y, x + w, y + 1, color);
        c.fill(x, y + h - 1, x + w, y + h, color);
        // The side edges skip the corner pixels so translucent colours are not painted twice
        // there.
        c.fill(x, y + 1, x + 1, y + h - 1, color);
        c.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /** Filled box with a 1px border. */
    public static void box(Canvas c, int x, int y, int w, int h, int fill, int border) {
        c.fill(x, y, x + w, y + h, fill);
        // The border is drawn after the fill so it lies on top.
        outline(c, x, y, w, h, border);
    }

    /** Centred string at (cx, y). */
    public static void centered(Canvas c, String s, int cx, int y, int color) {
        c.text(s, cx - c.font().method_1727(s) / 2, y, color);
    }

    /** Right-aligned string ending at rightX. */
    public static void right(Canvas c, String s, int rightX, int y, int color) {
        c.text(s, rightX - c.font().method_1727(s), y, color);
    }

    /** Truncates with an ellipsis so the result is at most maxWidth pixels wide. */
    public static String trim(class_327 font, String s, int maxWidth) {
        if (font.method_1727(s) <= maxWidth) {
            return s;
        }
        String ell = "…";
        // Room is reserved for the ellipsis. Math.max keeps the width non-negative when maxWidth
        // is narrower than the ellipsis.
        return font.method_27523(s, Math.max(0, maxWidth - font.method_1727(ell))) + ell;
    }

    /** Muted section header with a trailing divider line. */
    public static void section(Canvas c, String title, int x, int y, int w) {
        c.text(title, x, y, TEXT_MUTED);
        int tw = c.font().method_1727(title) + 6;
        // The divider is drawn only if the title plus a 6px gap leaves room.
        if (tw < w) {
            c.fill(x + tw, y + 4, x + w, y + 5, DIVIDER);
        }
    }

    /** Renders a themed button (flat fill + 1px border, accent highlight on hover). */
    static void drawButton(Canvas c, FlatButton b) {
        int x = b.method_46426();
        int y = b.method_46427();
        int w = b.method_25368();
        int h = b.method_25364();
        // Hover styling applies only when field_22763 is set.
        boolean hot = b.field_22763 && b.method_25367();
        class_327 font = c.font();
        int text = b.field_22763 ? TEXT : TEXT_MUTED;

        switch (b.kind()) {
            case PRIMARY -> {
                int fill = !b.field_22763 ? BUTTON : (hot ? ACCENT_HOVER : ACCENT);
                c.fill(x, y, x + w, y + h, fill);
                text = b.field_22763 ? 0xFFFFFFFF : TEXT_MUTED;
            }
            case ROW -> {
                if (b.selected()) {
                    c.fill(x, y, x + w, y + h, ACCENT_SOFT);
                    c.fill(x, y, x + 2, y + h, ACCENT);
                } else if (hot) {
                    c.fill(x, y, x + w, y + h, ROW_HOVER);
                }
            }
            default -> {
                box(c, x, y, w, h, hot ? BUTTON_HOVER : BUTTON, hot ? ACCENT : BUTTON_BORDER);
                if (b.kind() == FlatButton.Kind.DANGER && b.field_22763) {
                    text = DANGER;
                }
            }
        }
        String label = b.method_25369().getString();
        String trailing = b.trailingText();
        // For example, h=20 gives ty=y+6.
        int ty = y + (h - 8) / 2;
        // ROW buttons are always left-aligned, even without trailing text.
        if (trailing == null && b.kind() != FlatButton.Kind.ROW) {
            centered(c, trim(font, label, w - 8), x + w / 2, ty, text);
        } else {
            int pad = 8;
            // The trailing text's width plus padding is reserved so the truncated label never runs
            // into it.
            int trailW = trailing == null ? 0 : font.method_1727(trailing) + pad;
            c.text(trim(font, label, w - pad * 2 - trailW), x + pad, ty, text);
            if (trailing != null) {
                right(c, trailing, x + w - pad,
                        ty, b.field_22763 ? b.trailingColor() : TEXT_MUTED);
            }
        }
    }

    /** Renders a themed slider: dark track, accent fill up to the handle, "label .... value". */
    static void drawSlider(Canvas c, FlatSlider s) {
        int x = s.method_46426();
        int y = s.method_46427();
        int w = s.method_25368();
        int h = s.method_25364();
        boolean hot = s.field_22763 && s.method_25367();
        box(c, x, y, w, h, hot ? BUTTON_HOVER : BUTTON, hot ? ACCENT : BUTTON_BORDER);
        int inner = w - 2;
        int filled = (int) Math.round(inner * s.fraction());
        c.fill(x + 1, y + 1, x + 1 + filled, y + h - 1, ACCENT_SOFT);
        // The 2px knob is clamped inside the borders. Fraction 0 puts it at x+1 and fraction 1 at
        // x+w-3.
        int knob = Math.max(x + 1, Math.min(x + w - 3, x + 1 + filled - 1));
        c.fill(knob, y + 1, knob + 2, y + h - 1, ACCENT);
        class_327 font = c.font();
        int ty = y + (h - 8) / 2;
        String value = s.valueText();
        right(c, value, x + w - 8, ty, TEXT);
        // The 24px covers the left 8px inset, the right 8px inset and an 8px gap before the value.
        c.text(trim(font, s.label(), w - 24 - font.method_1727(value)), x + 8, ty, TEXT_DIM);
    }

    /** Draws a themed screen's panel: backdrop, border, accent top strip, title (+ optional
     *  dim subtitle line) and the two full-width dividers around the scrollable body. */
    static void panel(Canvas c, BaseScreen s) {
        Theme.box(c, s.px, s.py, s.pw, s.ph, PANEL, PANEL_BORDER);
        c.fill(s.px, s.py, s.px + s.pw, s.py + 2, ACCENT);
        int lx = s.px + 12;
        int maxW = s.pw - 24;
        class_327 font = c.font();
        c.text(trim(font, s.method_25440().getString(), maxW), lx, s.py + 10, TEXT);
        String sub = s.subtitle();
        if (sub != null && !sub.isEmpty()) {
            c.text(trim(font, sub, maxW), lx, s.py + 22, s.subtitleColor());
        }
        c.fill(s.px + 1, s.py + 36, s.px + s.pw - 1, s.py + 36 + 1, DIVIDER);
        // The footer divider sits 32px above the panel bottom, above the footer buttons.
        int fy = s.py + s.ph - 32;
        c.fill(s.px + 1, fy, s.px + s.pw - 1, fy + 1, DIVIDER);
    }
}
