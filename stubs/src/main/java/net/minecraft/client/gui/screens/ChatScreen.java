// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** The chat box, opened with some text already typed; Enter sends it. */
public class ChatScreen extends Screen {
    private final String initial;
    private EditBox input;

    public ChatScreen(String initial, boolean isDraft) {
        super(Component.literal("Chat"));
        this.initial = initial;
    }

    /** Host side: the text the box opened with. */
    public String initialText() {
        return initial;
    }

    @Override
    protected void init() {
        input = addRenderableWidget(new EditBox(font, 4, height - 12, width - 8, 12, Component.literal("Chat")));
        input.setMaxLength(256);
        input.setValue(initial);
        setInitialFocus(input);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() != 257 && event.key() != 335) return super.keyPressed(event);
        if (!input.getValue().isBlank() && minecraft.player != null) minecraft.player.connection.sendChat(input.getValue());
        minecraft.gui.setScreen(null);
        return true;
    }
}
