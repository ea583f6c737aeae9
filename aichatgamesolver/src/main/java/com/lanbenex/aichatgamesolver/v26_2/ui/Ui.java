/*
 * Builds the mod's equal-height widgets and wraps text for drawing. Each builder makes a
 * FlatButton or FlatSlider of height H from a label, an optional tooltip string and callbacks.
 * Buttons run a Runnable or flip a boolean through the given getter and setter. The slider
 * builders map the slider's 0..1 position onto a caller range and pass the mapped value to a
 * consumer. wrap splits a string into lines that fit a pixel width in the game font and stands
 * apart from the builders.
 */
package com.lanbenex.aichatgamesolver.v26_2.ui;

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

/**
 * Shared widget builders for the mod's screens: flat buttons and sliders,
 * tooltip shortcuts, and the text wrapper.
 */
public final class Ui {
    /**
     * Height in pixels used by every widget these builders create, so rows line up.
     */
    public static final int H = 20;

    private Ui() {
    }

    // --- text wrapping ----------------------------------------------------

    /**
     * Wraps text to a pixel width for display (respects explicit newlines),
     * force-cutting words longer than the column.
     */
    public static List<String> wrap(Font font, String text, int maxWidth) {
        List<String> out = new ArrayList<>();
        // Floors the column at 8 pixels so a zero or negative width still gives lines that make
        // progress.
        maxWidth = Math.max(8, maxWidth);
        // The -1 limit keeps trailing empty paragraphs: "a\n" gives the lines "a" and "", so blank
        // lines in the text survive.
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            // Splitting on single spaces gives empty words for runs of spaces, and appending them
            // keeps the extra spaces, so "a  b" comes back as "a  b".
            for (String word : paragraph.split(" ")) {
                // Words wider than the column are cut to fit.
                while (font.width(word) > maxWidth) {
                    String head = font.plainSubstrByWidth(word, maxWidth);
                    // If even the first character is wider than the column, one character is taken
                    // anyway so every pass shortens the word and the loop ends.
                    if (head.isEmpty()) {
                        head = word.substring(0, 1);
                    }
                    // Any pending line is flushed first so the cut pieces follow it in reading
                    // order.
                    if (!line.isEmpty()) {
                        out.add(line.toString());
                        line.setLength(0);
                    }
                    out.add(head);
                    word = word.substring(head.length());
                }
                // After the cut loop the remaining word fits, so with an empty line the candidate
                // always fits; the else branch runs only with a non-empty line and never emits an
                // empty one.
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
            // Each paragraph's last line is added even when empty, so an empty paragraph stays as
            // one blank line.
            out.add(line.toString());
        }
        return out;
    }

    // --- widget builders ---------------------------------------------------

    static Tooltip tip(String text) {
        return Tooltip.create(Component.literal(text));
    }

    /** A standard action button. */
    static FlatButton button(int x, int y, int w, String label, FlatButton.Kind kind,
            String tip, Runnable action) {
        FlatButton b = new FlatButton(x, y, w, H,
                Component.literal(label), btn -> action.run()).kind(kind);
        if (tip != null) {
            b.setTooltip(tip(tip));
        }
        return b;
    }

    /** A two-state button showing "On"/"Off" text on the right. */
    static FlatButton toggle(int x, int y, int w, String label, String tip,
            BooleanSupplier get, Consumer<Boolean> set) {
        FlatButton b = new FlatButton(x, y, w, H, Component.literal(label),
                btn -> set.accept(!get.getAsBoolean()));
        // Text and colour are suppliers that re-read get on every call, so On/Off follows changes
        // made elsewhere without rebuilding the button.
        b.trailing(() -> get.getAsBoolean() ? "On" : "Off",
                () -> get.getAsBoolean() ? 0xFF5B8DEF : 0xFF6B7179);
        if (tip != null) {
            b.setTooltip(tip(tip));
        }
        return b;
    }

    /** A button that opens a sub-screen, with an optional current-value summary. */
    static FlatButton nav(int x, int y, int w, String label, String detail,
            String tip, Runnable open) {
        FlatButton b = new FlatButton(x, y, w, H, Component.literal(label),
                btn -> open.run());
        // The summary is captured once here, so a changed value shows only after the screen builds
        // this button again.
        String trail = detail == null ? "›" : detail + "  ›";
        b.trailing(() -> trail, () -> 0xFFA0A6AD);
        if (tip != null) {
            b.setTooltip(tip(tip));
        }
        return b;
    }

    /** A decimal slider mapping its position onto [min,max]. */
    static FlatSlider doubleSlider(int x, int y, int w, String label, String tip,
            double current, double min, double max, DoubleConsumer onChange,
            DoubleFunction<String> format) {
        // The start position is the caller's value clamped into range and scaled to 0..1 by norm.
        FlatSlider s = new FlatSlider(x, y, w, H,
                norm(current, min, max)) {
            private double current() {
                // Maps the position back linearly: with min 0.5, max 2 and position 0.4 the value
                // is 0.5 + 0.4 × 1.5 = 1.1.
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
                // Pushes the mapped value to the caller, and updateMessage rebuilds the visible
                // text from the same mapping.
                onChange.accept(current());
            }
        };
        // The first text formats the value as passed instead of deriving it from the position, so
        // it shows the caller's number exactly.
        s.setMessage(Component.literal(label + ": " + format.apply(current)));
        if (tip != null) {
            s.setTooltip(tip(tip));
        }
        return s;
    }

    /** An integer slider; the value is rounded onto the integer range. */
    static FlatSlider intSlider(int x, int y, int w, String label, String tip,
            int current, int min, int max, IntConsumer onChange,
            IntFunction<String> format) {
        FlatSlider s = new FlatSlider(x, y, w, H,
                norm(current, min, max)) {
            private int current() {
                // Rounds to the nearest integer: min 0, max 10 and position 0.47 give 4.7,
                // reported as 5.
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
        s.setMessage(Component.literal(label + ": " + format.apply(current)));
        if (tip != null) {
            s.setTooltip(tip(tip));
        }
        return s;
    }

    /**
     * Overload that shows the plain integer through String.valueOf.
     */
    static FlatSlider intSlider(int x, int y, int w, String label, String tip,
            int current, int min, int max, IntConsumer onChange) {
        return intSlider(x, y, w, label, tip, current, min, max, onChange,
                String::valueOf);
    }

    static String ms(int v) {
        // Under a second stays in milliseconds, otherwise one-decimal seconds: 999 gives "999 ms"
        // and 1500 gives "1.5 s"; Locale.ROOT keeps a decimal point whatever the user's locale.
        return v < 1000 ? v + " ms" : String.format(Locale.ROOT, "%.1f s", v / 1000.0);
    }

    private static double norm(double v, double min, double max) {
        // Clamping first keeps the result within 0..1 when min is below max; for example v = 15
        // with range 0..10 gives 1.
        double clamped = Math.max(min, Math.min(max, v));
        return (clamped - min) / (max - min);
    }
}
