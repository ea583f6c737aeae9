package com.lanbenex.aichatgamesolver.v26_2.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

/** Themed slider drawn through {@link Theme}. */
public abstract class FlatSlider extends AbstractSliderButton {

    protected FlatSlider(int x, int y, int w, int h, double value) {
        // The message is empty because Theme draws label() and valueText() itself.
        super(x, y, w, h, Component.empty(), value);
    }

    abstract String label();

    abstract String valueText();

    double fraction() {
        // value is the base slider's current position, which Theme uses to place the handle.
        return value;
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        Theme.drawSlider(new GfxCanvas(context, Minecraft.getInstance().font), this);
    }
}
