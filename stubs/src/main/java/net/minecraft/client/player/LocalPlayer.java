// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

/** The player this client controls, with its connection. */
public class LocalPlayer {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** A message only this player sees in chat. */
    public void sendSystemMessage(Component message) {
        // Emits plain prefixed text, dropping any colour, instead of showing the message in the
        // chat screen.
        Minecraft.emit("[system] " + message.getString());
    }
}
