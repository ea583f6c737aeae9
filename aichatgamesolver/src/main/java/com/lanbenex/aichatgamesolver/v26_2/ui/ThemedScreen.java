package com.lanbenex.aichatgamesolver.v26_2.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/** A {@link BaseScreen} that draws its themed background and content through a
 *  {@link GfxCanvas} via the shared {@link #drawBackground} and drawContent hooks. */
public abstract class ThemedScreen extends BaseScreen {

    protected ThemedScreen(String title, Screen parent) {
        super(title, parent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // super runs first so the themed background paints over the default one.
        super.extractBackground(g, mouseX, mouseY, delta);
        drawBackground(new GfxCanvas(g, font));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        // This draws after super's pass, so the content sits over whatever super renders. A new
        // canvas is made every frame.
        drawContent(new GfxCanvas(g, font), mouseX, mouseY);
    }
}
