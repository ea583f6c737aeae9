/*
 * A button whose drawing is handed entirely to Theme. It carries extra style state: a Kind,
 * optional trailing text with its colour, and a selected flag. The setters return this so calls
 * can be chained, and the package-private getters let Theme read the state. The trailing text, its
 * colour and the selected flag are suppliers evaluated on each read, so they follow live values
 * without a rebuild.
 */
package com.lanbenex.aichatgamesolver.v1_21_11.ui;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/**
 * Flat themed button with optional trailing text (used for nav rows that show a summary).
 * Rendering goes through {@link Theme} on this version's own draw context.
 */
public class FlatButton extends class_4185 {

    public enum Kind {NORMAL, PRIMARY, DANGER, ROW}

    private Kind kind = Kind.NORMAL;
    /**
     * Null means no trailing text, and trailingText() then returns null.
     */
    private Supplier<String> trailing;
    /**
     * Default trailing colour, used until trailing() sets a colour supplier.
     */
    private IntSupplier trailingColor = () -> -6248787;
    private BooleanSupplier selected = () -> false;

    public FlatButton(int x, int y, int w, int h, class_2561 message, class_4185.class_4241 onPress) {
        super(x, y, w, h, message, onPress, Supplier::get);
    }

    public FlatButton kind(Kind kind) {
        this.kind = kind;
        return this;
    }

    public FlatButton trailing(Supplier<String> text, IntSupplier color) {
        this.trailing = text;
        this.trailingColor = color;
        return this;
    }

    public FlatButton selected(BooleanSupplier selected) {
        this.selected = selected;
        return this;
    }

    Kind kind() {
        return kind;
    }

    String trailingText() {
        return trailing == null ? null : trailing.get();
    }

    int trailingColor() {
        return trailingColor.getAsInt();
    }

    boolean selected() {
        return selected.getAsBoolean();
    }

    @Override
    protected void method_75752(class_332 context, int mouseX, int mouseY, float delta) {
        // Creates a new GfxCanvas around the draw context and the client's field_1772 on every
        // draw call.
        Theme.drawButton(new GfxCanvas(context, class_310.method_1551().field_1772), this);
    }
}
