// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;

/** The connection to the server: sends chat and holds the tab list. */
public class ClientPacketListener {
    private final List<PlayerInfo> players = new CopyOnWriteArrayList<>();

    /**
     * Only passes the prefixed text to Minecraft.emit, where the game would send it to the server.
     */
    public void sendChat(String message) {
        Minecraft.emit("[sent] " + message);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players;
    }

    /** Host side: the server sends a new tab list. */
    public void setOnlinePlayers(List<String> names) {
        players.clear();
        for (String n : names) players.add(new PlayerInfo(new GameProfile(n)));
    }
}
