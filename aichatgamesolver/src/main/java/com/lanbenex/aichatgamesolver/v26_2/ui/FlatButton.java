/*
 * A vanilla Button subclass that carries extra style state: a kind, optional trailing text with
 * its color, and a selected flag. All drawing is handed to Theme.drawButton through a new
 * GfxCanvas each frame. The setters return this so they can be chained after construction.
 * Trailing text, its color and the selected flag are suppliers read at draw time, so they follow
 * live values without a rebuild.
 */
package com.lanbenex.aichatgamesolver.v26_2.ui;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * A flat button drawn by {@link Theme}, with a style kind, an optional
 * trailing label and a selected state.
 */
public class FlatButton extends Button {

    public enum Kind { NORMAL, PRIMARY, DANGER, ROW }

    private Kind kind = Kind.NORMAL;
    private Supplier<String> trailing;
    /**
     * The default gray applies only until trailing() sets a color along with the text.
     */
    private IntSupplier trailingColor = () -> 0xFFA0A6AD;
    private BooleanSupplier selected = () -> false;

    public FlatButton(int x, int y, int w, int h, Component message, OnPress onPress) {
        // Supplier::get returns the default narration unchanged.
        super(x, y, w, h, message, onPress, Supplier::get);
    }

    public FlatButton kind(Kind kind) {
        this.kind = kind;
        return this;
    }

    /**
     * Text and color are always replaced together, so a later call drops any earlier color.
     */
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
        // Null when trailing() was never called.
        return trailing == null ? null : trailing.get();
    }

    int trailingColor() {
        return trailingColor.getAsInt();
    }

    boolean selected() {
        return selected.getAsBoolean();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // A fresh GfxCanvas wraps this frame's extractor and the client font on every draw call.
        Theme.drawButton(new GfxCanvas(g, Minecraft.getInstance().font), this);
    }
}
