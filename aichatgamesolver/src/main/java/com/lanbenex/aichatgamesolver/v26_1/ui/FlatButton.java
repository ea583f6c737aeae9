/*
 * A Button subclass whose drawing is handed to Theme.drawButton through a GfxCanvas wrapper. The
 * chainable kind, trailing and selected setters store a value or suppliers. The package-private
 * getters read those suppliers fresh on each draw, so a trailing label or selection state can
 * follow live config without rebuilding the widget.
 */
package com.lanbenex.aichatgamesolver.v26_1.ui;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * The theme's default button, with an optional right-aligned {@link #trailing} string (current value on
 * the right). The {@link Kind} picks the treatment.
 */
public class FlatButton extends Button {

    public enum Kind { NORMAL, PRIMARY, DANGER, ROW }

    /**
     * New buttons are NORMAL until kind() changes them, as the ConfigScreen update banner does.
     */
    private Kind kind = Kind.NORMAL;
    /**
     * Null until trailing() is called, in which case trailingText() returns null.
     */
    private Supplier<String> trailing;
    /**
     * The default colour is used only until trailing() replaces it together with the text.
     */
    private IntSupplier trailingColor = () -> -6248787;
    private BooleanSupplier selected = () -> false;

    public FlatButton(int x, int y, int w, int h, Component message, OnPress onPress) {
        // Narration uses the default message.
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

    /**
     * Stores a supplier, so the selection is evaluated at draw time rather than fixed when the
     * button is built.
     */
    public FlatButton selected(BooleanSupplier selected) {
        this.selected = selected;
        return this;
    }

    Kind kind() {
        return kind;
    }

    /**
     * Calls the supplier on every use, so a value such as the trigger mode label changes as soon
     * as its source does.
     */
    String trailingText() {
        return trailing == null ? null : trailing.get();
    }

    int trailingColor() {
        return trailingColor.getAsInt();
    }

    boolean selected() {
        return selected.getAsBoolean();
    }

    /**
     * A new canvas wrapping the graphics context and the client font is created on every draw
     * call.
     */
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Draw through the theme's canvas.
        Theme.drawButton(new GfxCanvas(g, Minecraft.getInstance().font), this);
    }
}
