// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

/** The chat box's history of sent messages (up and down arrows recall them). */
public class ChatComponent {
    private final List<String> recent = new ArrayList<>();

    public void addRecentChat(String message) {
        recent.add(message);
    }
}
