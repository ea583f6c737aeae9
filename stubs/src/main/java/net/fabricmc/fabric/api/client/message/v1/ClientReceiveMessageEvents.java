// Stand-in for the host (Fabric API), not the real library: only what the mod calls.
package net.fabricmc.fabric.api.client.message.v1;

import com.mojang.authlib.GameProfile;

import java.time.Instant;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;

/** Fired by the host for each chat message the client receives. */
public final class ClientReceiveMessageEvents {
    /** System (server) messages; overlay is true for action-bar text. */
    public static final Event<Game> GAME = new Event<>();
    /** Signed player chat, with its sender. */
    public static final Event<Chat> CHAT = new Event<>();

    private ClientReceiveMessageEvents() {
    }

    @FunctionalInterface
    public interface Game {
        void onReceiveGameMessage(Component message, boolean overlay);
    }

    /** The signed message and chat-type parameters are not modelled by the stand-in (null). */
    @FunctionalInterface
    public interface Chat {
        void onReceiveChatMessage(Component message, Object signedMessage, GameProfile sender, Object params,
                                  Instant receptionTimestamp);
    }
}
