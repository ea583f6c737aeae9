// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

/** The in-game HUD: chat and the action-bar line. */
public class Hud {
    private final ChatComponent chat = new ChatComponent();

    public ChatComponent getChat() {
        return chat;
    }

    public void setOverlayMessage(Component message, boolean animate) {
        // The animate flag is ignored here, while the game uses it to cycle the text colour.
        Minecraft.emit("[actionbar] " + message.getString());
    }
}
