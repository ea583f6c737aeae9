// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A yes/no question; the answer goes to the callback. */
public class ConfirmScreen extends Screen {
    private final Consumer<Boolean> callback;
    private final Component message;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void init() {
        addRenderableWidget(new Button(width / 2 - 105, height / 2 + 20, 100, 20, Component.literal("Yes"),
                b -> callback.accept(true), s -> s.get()));
        addRenderableWidget(new Button(width / 2 + 5, height / 2 + 20, 100, 20, Component.literal("No"),
                b -> callback.accept(false), s -> s.get()));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        g.text(font, title.getString(), (width - font.width(title.getString())) / 2, height / 2 - 20, 0xFFFFFFFF, true);
        g.text(font, message.getString(), (width - font.width(message.getString())) / 2, height / 2, 0xFFA0A0A0, true);
    }
}
