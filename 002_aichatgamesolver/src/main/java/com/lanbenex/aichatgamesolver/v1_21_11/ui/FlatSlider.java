package com.lanbenex.aichatgamesolver.v1_21_11.ui;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_357;

/** Themed slider drawn through {@link Theme}. */
public abstract class FlatSlider extends class_357 {

    protected FlatSlider(int x, int y, int w, int h, double value) {
        // The message is empty because Theme draws label() and valueText() itself.
        super(x, y, w, h, class_2561.method_43473(), value);
    }

    abstract String label();

    abstract String valueText();

    double fraction() {
        // field_22753 is the base slider's current position, which Theme uses to place the handle.
        return field_22753;
    }

    @Override
    public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        Theme.drawSlider(new GfxCanvas(context, class_310.method_1551().field_1772), this);
    }
}
