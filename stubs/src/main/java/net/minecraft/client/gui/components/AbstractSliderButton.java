// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A slider holding a value in [0, 1]. A click sets it from the mouse position; the left and
 * right arrow keys step it. A change calls applyValue; every set calls updateMessage.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    private void setValue(double v) {
        double before = value;
        value = Math.max(0.0, Math.min(1.0, v));
        if (before != value) applyValue();
        updateMessage();
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Only clicks move the value here, while the game also follows the mouse while the knob is
        // dragged.
        setValue((event.x() - (x + 4)) / (double) (width - 8));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || (event.key() != 262 && event.key() != 263)) return false;
        setValue(value + (event.key() == 263 ? -1.0 : 1.0) / (width - 8));
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        g.fill(x, y, x + width, y + height, 0xFF303030);
        int knob = x + (int) (value * (width - 8));
        g.fill(knob, y, knob + 8, y + height, 0xFFA0A0A0);
        String text = getMessage().getString();
        g.text(Minecraft.getInstance().font, text, x + (width - Minecraft.getInstance().font.width(text)) / 2,
                y + (height - 8) / 2, 0xFFFFFFFF, true);
    }
}
