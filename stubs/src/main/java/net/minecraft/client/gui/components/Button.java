// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A clickable button; Enter or Space presses it while focused. */
public class Button extends AbstractWidget {
    private final OnPress onPress;

    public Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message);
        // The narration argument is dropped here, while the game uses it to build the spoken
        // message.
        this.onPress = onPress;
    }

    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Visibility is not checked and no sound plays here, unlike the game's button.
        if (!active || !(event.key() == 257 || event.key() == 32 || event.key() == 335)) return false;
        onPress();
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        extractContents(g, mouseX, mouseY, delta);
    }

    /** The default look: a grey box with the message centred. */
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        g.fill(x, y, x + width, y + height, isHoveredOrFocused() ? 0xFF808080 : 0xFF5A5A5A);
        String text = getMessage().getString();
        g.text(Minecraft.getInstance().font, text, x + (width - Minecraft.getInstance().font.width(text)) / 2,
                y + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    @FunctionalInterface
    public interface CreateNarration {
        Component createNarrationMessage(Supplier<Component> defaultNarration);
    }
}
