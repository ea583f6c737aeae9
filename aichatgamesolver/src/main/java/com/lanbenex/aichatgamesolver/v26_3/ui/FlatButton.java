/*
 * A Button whose look is left entirely to Theme.drawButton. The class itself only holds styling
 * state: a kind, an optional trailing text with its colour, and a selected flag. The
 * package-private getters expose that state to the theme. The fluent setters return this, so
 * callers can chain them after construction.
 */
package com.lanbenex.aichatgamesolver.v26_3.ui;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * A button that paints itself as a flat tile through {@link Theme}. Optionally
 * shows a right-aligned value (the current setting) so a glance at the button
 * tells you its state.
 */
public class FlatButton extends Button {

    public enum Kind { NORMAL, PRIMARY, DANGER, ROW }

    private Kind kind = Kind.NORMAL;
    /**
     * Null means no trailing text, and trailingText() then returns null.
     */
    private Supplier<String> trailing;
    private IntSupplier trailingColor = () -> -6248787;
    private BooleanSupplier selected = () -> false;

    public FlatButton(int x, int y, int w, int h, Component message, OnPress onPress) {
        // Supplier::get hands back the default narration unchanged.
        super(x, y, w, h, message, onPress, Supplier::get);
    }

    public FlatButton kind(Kind kind) { this.kind = kind; return this; }

    public FlatButton trailing(Supplier<String> text, IntSupplier color) {
        this.trailing = text;
        this.trailingColor = color;
        return this;
    }

    public FlatButton selected(BooleanSupplier selected) { this.selected = selected; return this; }

    Kind kind() { return kind; }
    /**
     * The suppliers run on every call, so the text, colour and selected state show live values
     * rather than build-time ones.
     */
    String trailingText() { return trailing == null ? null : trailing.get(); }
    int trailingColor() { return trailingColor.getAsInt(); }
    boolean selected() { return selected.getAsBoolean(); }

    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        // Wraps the frame's extractor and the client font in a GfxCanvas each time the button is
        // drawn.
        Theme.drawButton(new GfxCanvas(g, mc.font), this);
    }
}
