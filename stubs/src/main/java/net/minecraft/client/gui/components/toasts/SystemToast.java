// Stand-in for the host (Minecraft 26.2 client), not the real game: only what the mod calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

/** A plain title-and-text toast. */
public final class SystemToast {
    private SystemToast() {
    }

    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component body) {
        manager.show(title, body);
    }

    /** Identifies a toast kind; the mod passes how long it stays (ms). */
    public static class SystemToastId {
        public SystemToastId(long displayTime) {
        }
    }
}
