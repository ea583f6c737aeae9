package com.lanbenex.aichatgamesolver.v1_21_11.ui;

import net.minecraft.class_332;
import net.minecraft.class_437;

/** A {@link BaseScreen} that draws its themed background and content through a
 *  {@link GfxCanvas} via the shared {@link #drawBackground} and drawContent hooks. */
public abstract class ThemedScreen extends BaseScreen {

    protected ThemedScreen(String title, class_437 parent) {
        super(title, parent);
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
        // super runs first so the themed background paints over the default one.
        super.method_25420(g, mouseX, mouseY, delta);
        drawBackground(new GfxCanvas(g, field_22793));
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25394(g, mouseX, mouseY, delta);
        // This draws after super's pass, so the content sits over whatever super renders. A new
        // canvas is made every frame.
        drawContent(new GfxCanvas(g, field_22793), mouseX, mouseY);
    }
}
