// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Shows toasts (pop-ups in the top-right corner). */
public class ToastManager {
    void show(Component title, Component body) {
        Minecraft.emit("[toast] " + title.getString() + " | " + body.getString());
    }
}
