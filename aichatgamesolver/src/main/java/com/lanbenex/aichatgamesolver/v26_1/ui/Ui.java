/*
 * Builds the config screen's text layout and widgets: a word-wrapper that measures with the game
 * font, and factories that return FlatButton and FlatSlider instances wired to the caller's
 * getters, setters and callbacks. Sliders keep a 0..1 position internally: norm maps the caller's
 * starting value into it, and each slider's current() maps it back, so callbacks and readouts only
 * see values in the caller's min..max range. Any non-null tip text becomes a hover tooltip through
 * tip.
 */
package com.lanbenex.aichatgamesolver.v26_1.ui;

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

/** Shared layout + widget factories for the config screen. */
public final class Ui {
    /**
     * Pixel height given to every widget these factories create.
     */
    public static final int H = 20;

    private Ui() {
    }

    /** Word-wraps text to a pixel width, keeping explicit line breaks and splitting words that are too wide. */
    public static List<String> wrap(Font font, String text, int maxWidth) {
        List<String> out = new ArrayList<>();
        // Floors the width at 8 px, because with a width of zero or less even an empty remainder
        // would still count as too wide and the splitting loop would run out of characters to
        // take.
        maxWidth = Math.max(8, maxWidth);
        // The -1 limit keeps trailing empty pieces, so "a\n" yields two paragraphs and ends in a
        // blank line; each paragraph adds at least one line, which may be empty.
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            // Runs of spaces give empty words, which rejoin with the separator, so "a  b" keeps
            // its double space.
            for (String word : paragraph.split(" ")) {
                // Break an over-wide word into pieces, each on its own line.
                while (font.width(word) > maxWidth) {
                    String head = font.plainSubstrByWidth(word, maxWidth);
                    // When not even the first character fits, one character is taken anyway so the
                    // word always shrinks and the loop ends.
                    if (head.isEmpty()) head = word.substring(0, 1);
                    // Flushes the partly built line first so the fragment lands after it, in
                    // reading order.
                    if (!line.isEmpty()) {
                        out.add(line.toString());
                        line.setLength(0);
                    }
                    out.add(head);
                    word = word.substring(head.length());
                }
                // Greedy fill: with "hello" on the line and "world" next, "hello world" is kept if
                // it fits, otherwise "hello" is emitted and "world" starts the next line.
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (font.width(candidate) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                } else {
                    out.add(line.toString());
                    line.setLength(0);
                    line.append(word);
                }
            }
            // The last line of each paragraph is always emitted, even when empty.
            out.add(line.toString());
        }
        return out;
    }

    /** Styled button with an optional hover tooltip. */
    static FlatButton button(int x, int y, int w, String label, FlatButton.Kind kind, String tip, Runnable action) {
        FlatButton b = new FlatButton(x, y, w, H, Component.literal(label), btn -> action.run()).kind(kind);
        if (tip != null) {
            b.setTooltip(tip(tip));
        }
        return b;
    }

    /** On/Off toggle. The trailing word and its colour follow the current state. */
    static FlatButton toggle(int x, int y, int w, String label, String tip, BooleanSupplier get, Consumer<Boolean> set) {
        // Each press reads the state fresh and writes its negation, so the supplier stays the
        // source of truth.
        FlatButton b = new FlatButton(x, y, w, H, Component.literal(label), btn -> set.accept(!get.getAsBoolean()));
        // Both suppliers are re-queried whenever the button draws its trailing text, so the word
        // and its colour (one constant for on, another for off) follow changes made elsewhere.
        b.trailing(() -> get.getAsBoolean() ? "On" : "Off",
                () -> get.getAsBoolean() ? -10777105 : -9735815);
        if (tip != null) {
            b.setTooltip(tip(tip));
        }
        return b;
    }

    /** Navigation row: {@code Label ›} or {@code Label  Detail  ›}, opening a sub-page. */
    static FlatButton nav(int x, int y, int w, String label, String detail, String tip, Runnable open) {
        FlatButton b = new FlatButton(x, y, w, H, Component.literal(label), btn -> open.run());
        // A null detail gives just "›"; detail "Fast" gives "Fast  ›". The text is fixed at
        // creation.
        String trail = detail == null ? "\u203a" : detail + "  \u203a";
        b.trailing(() -> trail, () -> -6248787);
        if (tip != null) {
            b.setTooltip(tip(tip));
        }
        return b;
    }

    /** Floating-point slider with a live "Label: value" readout and tooltip. */
    static FlatSlider doubleSlider(int x, int y, int w, String label, String tip, double current, double min, double max,
                                   DoubleConsumer onChange, DoubleFunction<String> format) {
        // Starting position is the clamped, normalised current value.
        FlatSlider slider = new FlatSlider(x, y, w, H, norm(current, min, max)) {
            // Example: min 0.5, max 2.0, position 0.5 gives 1.25.
            private double current() {
                return min + value * (max - min);
            }

            @Override
            String label() {
                return label;
            }

            @Override
            String valueText() {
                return format.apply(current());
            }

            @Override
            protected void updateMessage() {
                setMessage(Component.literal(label + ": " + valueText()));
            }

            @Override
            protected void applyValue() {
                onChange.accept(current());
            }
        };
        // Uses the caller's current value as given, not the clamped slider position.
        slider.setMessage(Component.literal(label + ": " + format.apply(current)));
        if (tip != null) {
            slider.setTooltip(tip(tip));
        }
        return slider;
    }

    /** Integer slider snapping to whole values, with a formatted readout and tooltip. */
    static FlatSlider intSlider(int x, int y, int w, String label, String tip, int current, int min, int max,
                                IntConsumer onChange, IntFunction<String> format) {
        FlatSlider slider = new FlatSlider(x, y, w, H, norm(current, min, max)) {
            private int current() {
                // Rounds to the nearest whole value: min 0, max 10, position 0.34 gives 3.4, shown
                // and reported as 3.
                return (int) Math.round(min + value * (max - min));
            }

            @Override
            String label() {
                return label;
            }

            @Override
            String valueText() {
                return format.apply(current());
            }

            @Override
            protected void updateMessage() {
                setMessage(Component.literal(label + ": " + valueText()));
            }

            @Override
            protected void applyValue() {
                onChange.accept(current());
            }
        };
        slider.setMessage(Component.literal(label + ": " + format.apply(current)));
        if (tip != null) {
            slider.setTooltip(tip(tip));
        }
        return slider;
    }

    /** Integer slider showing the raw number. */
    static FlatSlider intSlider(int x, int y, int w, String label, String tip, int current, int min, int max,
                                IntConsumer onChange) {
        // Same slider with the number printed as-is.
        return intSlider(x, y, w, label, tip, current, min, max, onChange, String::valueOf);
    }

    /** Formats a millisecond duration as {@code ms} or {@code s.s}. */
    static String ms(int ms) {
        // 850 gives "850 ms" and 1500 gives "1.5 s"; Locale.ROOT keeps a dot as the decimal
        // separator whatever the user's locale.
        return ms < 1000 ? ms + " ms" : String.format(Locale.ROOT, "%.1f s", ms / 1000.0);
    }

    /**
     * Clamps into [min, max] and scales to 0..1, so 150 with range 0..100 becomes 1.0; callers
     * need max greater than min.
     */
    private static double norm(double v, double min, double max) {
        double clamped = Math.max(min, Math.min(max, v));
        return (clamped - min) / (max - min);
    }

    static Tooltip tip(String text) {
        return Tooltip.create(Component.literal(text));
    }
}
