// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.client.multiplayer;

/** A server entry: its address. */
public class ServerData {
    public String ip;

    public ServerData(String ip) {
        this.ip = ip;
    }
}
