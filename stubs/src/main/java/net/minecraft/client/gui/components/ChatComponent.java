// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.client.gui.components;

/** The chat box's history of sent messages; this stand-in keeps none. */
public class ChatComponent {
    public void addRecentChat(String message) {
    }
}
