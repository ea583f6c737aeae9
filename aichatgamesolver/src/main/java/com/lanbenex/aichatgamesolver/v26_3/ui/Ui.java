/*
 * Builds the widgets and text helpers that screens share. wrap splits text into lines that fit a
 * pixel width, and it measures with the game font. The button factories make fixed-height
 * FlatButtons that run a callback. These buttons can also show right-side text and a tooltip. The
 * slider factories turn a value into a 0..1 slider position with norm, and turn it back in each
 * subclass's current(). Every move of the slider is then passed to the caller's callback. ms
 * formats a duration given in milliseconds.
 */
package com.lanbenex.aichatgamesolver.v26_3.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** Shared helpers for building screens. */
public final class Ui {
    /**
     * Height used for every button and slider built here.
     */
    public static final int H = 20;

    private Ui() {}

    /** Greedy word-wrap that also hard-breaks words wider than maxWidth. */
    public static List<String> wrap(Font font, String text, int maxWidth) {
        List<String> out = new ArrayList<>();
        // An 8-pixel floor means a zero or negative width still lets each hard break take at least
        // some text.
        maxWidth = Math.max(8, maxWidth);
        // The limit of -1 keeps trailing empty paragraphs, so "a\n" gives two lines and the second
        // is empty.
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String w = word;
                while (font.width(w) > maxWidth) {
                    String sub = font.plainSubstrByWidth(w, maxWidth);
                    // If even the first character is wider than maxWidth, the substring can come
                    // back empty; taking one character anyway makes w shrink each pass, so the
                    // loop ends.
                    if (sub.isEmpty()) sub = w.substring(0, 1);
                    // Any pending line is flushed first, so the broken pieces come after it in
                    // order.
                    if (!line.isEmpty()) { out.add(line.toString()); line.setLength(0); }
                    out.add(sub);
                    w = w.substring(sub.length());
                }
                String candidate = line.isEmpty() ? w : line + " " + w;
                if (font.width(candidate) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                } else {
                    // With maxWidth 50, a pending "hello" at width 30 and a word "world" at width
                    // 30, the candidate is too wide, so "hello" is emitted and "world" starts the
                    // next line.
                    out.add(line.toString());
                    line.setLength(0);
                    line.append(w);
                }
            }
            // Each paragraph's last line is added even when empty, so blank lines survive.
            out.add(line.toString());
        }
        return out;
    }

    static Tooltip tip(String text) {
        return Tooltip.create(Component.literal(text));
    }

    static FlatButton button(int x, int y, int w, String label, FlatButton.Kind kind,
                             String tip, Runnable action) {
        FlatButton b = new FlatButton(x, y, w, H, Component.literal(label), btn -> action.run())
                .kind(kind);
        if (tip != null) b.setTooltip(tip(tip));
        return b;
    }

    /** On/Off button with right-aligned state. */
    static FlatButton toggle(int x, int y, int w, String label, String tip,
                             java.util.function.BooleanSupplier get,
                             java.util.function.Consumer<Boolean> set) {
        FlatButton b = new FlatButton(x, y, w, H, Component.literal(label),
                btn -> set.accept(!get.getAsBoolean()));
        // The label and colour come from suppliers that read get each time, so On and Off use
        // different colours.
        b.trailing(() -> get.getAsBoolean() ? "On" : "Off",
                () -> get.getAsBoolean() ? -10777105 : -9735815);
        if (tip != null) b.setTooltip(tip(tip));
        return b;
    }

    /** Button that opens a sub-screen, with optional right-aligned detail text. */
    static FlatButton nav(int x, int y, int w, String label, String detail,
                          String tip, Runnable open) {
        FlatButton b = new FlatButton(x, y, w, H, Component.literal(label), btn -> open.run());
        // With no detail, only the arrow is shown; otherwise the detail comes first, then two
        // spaces and the arrow.
        String trail = detail == null ? "›" : detail + "  ›";
        b.trailing(() -> trail, () -> -6248787);
        if (tip != null) b.setTooltip(tip(tip));
        return b;
    }

    static FlatSlider doubleSlider(int x, int y, int w, String label, String tip,
                                   double current, double min, double max,
                                   DoubleConsumer onChange, DoubleFunction<String> format) {
        // The slider's position starts at current scaled into 0..1 by norm.
        FlatSlider slider = new FlatSlider(x, y, w, H, norm(current, min, max)) {
            private double current() {
                // Maps the position back to the range; with min 0.5, max 2 and position 0.5 this
                // gives 1.25.
                return min + value * (max - min);
            }

            @Override String label() { return label; }
            @Override String valueText() { return format.apply(current()); }
            @Override protected void updateMessage() {
                setMessage(Component.literal(label + ": " + valueText()));
            }
            @Override protected void applyValue() { onChange.accept(current()); }
        };
        // The first message is set from the value passed in, so the label shows before any move.
        slider.setMessage(Component.literal(label + ": " + format.apply(current)));
        if (tip != null) slider.setTooltip(tip(tip));
        return slider;
    }

    static FlatSlider intSlider(int x, int y, int w, String label, String tip,
                                int current, int min, int max,
                                IntConsumer onChange, IntFunction<String> format) {
        FlatSlider slider = new FlatSlider(x, y, w, H, norm(current, min, max)) {
            private int current() {
                // Rounds to the nearest int; with min 0, max 10 and position 0.37 this gives 3.7,
                // which rounds to 4.
                return (int) Math.round(min + value * (max - min));
            }

            @Override String label() { return label; }
            @Override String valueText() { return format.apply(current()); }
            @Override protected void updateMessage() {
                setMessage(Component.literal(label + ": " + valueText()));
            }
            @Override protected void applyValue() { onChange.accept(current()); }
        };
        slider.setMessage(Component.literal(label + ": " + format.apply(current)));
        if (tip != null) slider.setTooltip(tip(tip));
        return slider;
    }

    static FlatSlider intSlider(int x, int y, int w, String label, String tip, int current,
                                int min, int max, IntConsumer onChange) {
        // Shows the plain integer as the value text.
        return intSlider(x, y, w, label, tip, current, min, max, onChange, String::valueOf);
    }

    static String ms(int ms) {
        if (ms < 1000) return ms + " ms";
        // ROOT locale keeps the decimal point as '.', so 1500 gives "1.5 s".
        return String.format(java.util.Locale.ROOT, "%.1f s", ms / 1000.0);
    }

    private static double norm(double v, double min, double max) {
        // Clamps the value into the range before scaling; with min 0 and max 10, a value of 15
        // gives 1.0 and a value of 5 gives 0.5.
        double clamped = Math.max(min, Math.min(max, v));
        return (clamped - min) / (max - min);
    }
}
