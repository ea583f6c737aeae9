/*
 * Builds the wrapped text lines and ready-made FlatButton and FlatSlider widgets that the settings
 * screens use, plus a formatter for millisecond delays. wrap splits the text on newlines and then
 * on spaces. It packs words greedily into lines and slices any word that is too long on its own.
 * Every factory uses row height H, attaches an optional tooltip through tip, and wires up click or
 * change callbacks. toggle computes its trailing text through suppliers, so it follows state that
 * changes later. Sliders hold a 0..1 position made by norm and map it back to the caller's range
 * on every read.
 */
package com.lanbenex.aichatgamesolver.v1_21_11.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_7919;

/**
 * UI helpers for the flat settings screens: text wrapping, widget factories and value formatting.
 */
public final class Ui {

    /** Standard row height for every control on these screens. */
    public static final int H = 20;

    /**
     * Private constructor; the class only holds static members.
     */
    private Ui() {}

    /** Word-wrap {@code text} (honouring {@code \n}) to {@code maxWidth}; breaks over-long words. */
    public static List<String> wrap(class_327 font, String text, int maxWidth) {
        List<String> out = new ArrayList<>();
        // The limit is floored at 8, so a zero or negative maxWidth (for example -5) is treated as
        // 8 instead of producing an endless run of single characters.
        maxWidth = Math.max(8, maxWidth);
        // The limit -1 keeps trailing empty pieces, so "a\n" gives two paragraphs and adds an
        // empty final line, and every paragraph, even a blank one, adds at least one entry.
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                String w = word;
                // Slices a word whose method_1727 value exceeds maxWidth. Any pending line is
                // flushed first so the output keeps its order, and the remainder then goes through
                // normal packing below.
                while (font.method_1727(w) > maxWidth) {
                    String cut = font.method_27523(w, maxWidth);
                    // If method_27523 gives back nothing, one character is taken anyway, so each
                    // pass shortens w and the loop always ends.
                    if (cut.isEmpty()) cut = w.substring(0, 1);
                    if (!line.isEmpty()) { out.add(line.toString()); line.setLength(0); }
                    out.add(cut);
                    w = w.substring(cut.length());
                }
                // After the loop, w alone always fits, so when line is empty the candidate is
                // accepted; a non-empty line either grows by " " + w or is emitted.
                String candidate = line.isEmpty() ? w : line + " " + w;
                if (font.method_1727(candidate) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                } else {
                    // line is never empty here, because an empty line makes candidate equal to w,
                    // which already fits.
                    out.add(line.toString());
                    line.setLength(0);
                    line.append(w);
                }
            }
            out.add(line.toString());
        }
        return out;
    }

    /* ---- widget factories ---- */

    static class_7919 tip(String text) {
        return class_7919.method_47407(class_2561.method_43470(text));
    }

    /**
     * A null tooltip leaves the button without one; the press callback ignores the button argument
     * and just runs onPress.
     */
    static FlatButton button(int x, int y, int w, String label, FlatButton.Kind kind, String tooltip, Runnable onPress) {
        FlatButton b = new FlatButton(x, y, w, H, class_2561.method_43470(label), btn -> onPress.run()).kind(kind);
        if (tooltip != null) b.method_47400(tip(tooltip));
        return b;
    }

    static FlatButton toggle(int x, int y, int w, String label, String tooltip,
                             BooleanSupplier get, Consumer<Boolean> set) {
        // The toggle keeps no state of its own: each click writes the negation of get() through
        // set, so get must reflect set right away for clicks to alternate.
        FlatButton b = new FlatButton(x, y, w, H, class_2561.method_43470(label), btn -> set.accept(!get.getAsBoolean()));
        // Both the On/Off text and its colour value are re-read from get each time the suppliers
        // are called, so changes made elsewhere still show.
        b.trailing(() -> get.getAsBoolean() ? "On" : "Off",
                () -> get.getAsBoolean() ? -10777105 : -9735815);
        if (tooltip != null) b.method_47400(tip(tooltip));
        return b;
    }

    /** Navigation row: dim trailing marker after the label; clicking runs {@code onPress}. */
    static FlatButton nav(int x, int y, int w, String label, String detail, String tooltip, Runnable onPress) {
        FlatButton b = new FlatButton(x, y, w, H, class_2561.method_43470(label), btn -> onPress.run());
        // With a null detail only the marker is shown, otherwise detail, two spaces and the
        // marker; trail is fixed when the widget is built.
        String trail = detail == null ? "\u203A" : detail + "  \u203A";
        b.trailing(() -> trail, () -> -6248787);
        if (tooltip != null) b.method_47400(tip(tooltip));
        return b;
    }

    static FlatSlider doubleSlider(int x, int y, int w, String label, String tooltip,
                                   double current, double min, double max,
                                   DoubleConsumer onChange,
                                   DoubleFunction<String> fmt) {
        // The widget stores the normalized position in field_22753, and cur() maps it back
        // linearly: with min 0.5, max 2 and position 0.4, cur() is 0.5 + 0.4 * 1.5 = 1.1.
        FlatSlider s = new FlatSlider(x, y, w, H, norm(current, min, max)) {
            private double cur() { return min + this.field_22753 * (max - min); }
            @Override String label() { return label; }
            @Override String valueText() { return fmt.apply(cur()); }
            @Override protected void method_25346() {
                this.method_25355(class_2561.method_43470(label + ": " + this.valueText()));
            }
            // method_25344 passes the mapped value, not the raw position, to onChange.
            @Override protected void method_25344() { onChange.accept(cur()); }
        };
        // The first label uses current as given, while the position uses the clamped value, so
        // current 150 with max 100 reads 150 until the position changes.
        s.method_25355(class_2561.method_43470(label + ": " + fmt.apply(current)));
        if (tooltip != null) s.method_47400(tip(tooltip));
        return s;
    }

    static FlatSlider intSlider(int x, int y, int w, String label, String tooltip,
                                int current, int min, int max,
                                IntConsumer onChange,
                                IntFunction<String> fmt) {
        FlatSlider s = new FlatSlider(x, y, w, H, norm(current, min, max)) {
            // The result is rounded to the nearest step: with min 1, max 10 and position 0.5 it
            // gives 1 + 4.5 = 5.5, which becomes 6.
            private int cur() { return (int) Math.round(min + this.field_22753 * (max - min)); }
            @Override String label() { return label; }
            @Override String valueText() { return fmt.apply(cur()); }
            @Override protected void method_25346() {
                this.method_25355(class_2561.method_43470(label + ": " + this.valueText()));
            }
            @Override protected void method_25344() { onChange.accept(cur()); }
        };
        s.method_25355(class_2561.method_43470(label + ": " + fmt.apply(current)));
        if (tooltip != null) s.method_47400(tip(tooltip));
        return s;
    }

    static FlatSlider intSlider(int x, int y, int w, String label, String tooltip,
                                int current, int min, int max,
                                IntConsumer onChange) {
        // Overload that shows the bare integer.
        return intSlider(x, y, w, label, tooltip, current, min, max, onChange, String::valueOf);
    }

    /** Format a millisecond delay as ms or seconds. */
    static String ms(int millis) {
        // Values under 1000 print as whole milliseconds (999 gives "999 ms"). Larger values print
        // in seconds with one decimal (1500 gives "1.5 s"), and Locale.ROOT keeps the decimal
        // point a dot.
        return millis < 1000 ? millis + " ms"
                : String.format(Locale.ROOT, "%.1f s", millis / 1000.0);
    }

    private static double norm(double v, double min, double max) {
        // v is clamped into [min, max] and then scaled to 0..1, so v 15 with min 10 and max 20
        // gives 0.5; callers need max greater than min.
        double c = Math.max(min, Math.min(max, v));
        return (c - min) / (max - min);
    }
}
